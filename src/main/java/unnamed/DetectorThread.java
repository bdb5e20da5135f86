/*
 * Analyzes one frame on a new thread that starts itself when constructed; the converter joins it,
 * then reads the preview's ready flag, matrices and result ids.
 */
package unnamed;

class DetectorThread extends Thread 
{
	private byte[] frame;
	private FrameConverter converter;

	public DetectorThread(FrameConverter converter, byte[] data) 
	{
		super();
		this.converter = converter;
		setPriority(MAX_PRIORITY);
		frame = data;
		start();
	}

	@Override
	public synchronized void run() 
	{
		setName("Detector");
		converter.view.ready = converter.view.detector.detect(frame, converter.view.matrices, converter.view.resultIds);
		yield();
	}
}
