package unnamed;

class FrameConverter extends Thread 
{
	private byte[] frame;
	private volatile boolean pending = false;
	private DetectorThread analyzer;
	CameraPreview view;

	public FrameConverter(CameraPreview camPreview) 
	{
		super();
		this.view = camPreview;
		setPriority(MAX_PRIORITY);
		start();
	}

	final void submitFrame(byte[] data) 
	{
		// A frame is taken only while the thread waits for work. Frames arriving during analysis,
		// where the thread also waits (in join) with a frame pending, are dropped, so at most one is
		// in flight.
		if (getState() == Thread.State.WAITING && !pending) 
		{
			frame = data;
			pending = true;
			synchronized (this)
			{
				this.notify();
			}
		}
	}

	@Override
	public synchronized void run() 
	{
		setName("Converter");
		while (true) 
			if (pending) 
			{
				// Each frame runs on a fresh DetectorThread. join waits for detect, so the
				// renderer gets finished results.
				analyzer = new DetectorThread(this, frame);
				try 
				{
					analyzer.join();
				} 
				catch (InterruptedException e) 
				{
					// Interrupted when the preview is destroyed: the thread ends.
					return;
				}
				view.renderer.updateObjects(view.ready, view.matrices, view.resultIds);
				view.glView.requestRender();
				pending = false;
				yield();
			}
			else	
				try 
				{
					// wait releases the monitor held by run, which lets notify in submitFrame get
					// through.
					this.wait();
				} 
				catch (InterruptedException e) 
				{
					return;
				}
	}
}
