package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import net.prilebex.libarpanftandroid.ArpaActivity;
import net.prilebex.libarpanftandroid.CamTexRenderer;

/**
 * Shows the camera preview and hands its frames to the image analysis. Contains also callbacks for various Android 
 * events like surface creation, surface destruction and available data for processing.
 */
public class CameraPreview extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback 
{
	private String cameraId = "0";
	private Camera camera;
	byte[] previewBuffer;
	private Context context;
	private Camera.Size previewSize;
	private FrameConverter converter;
	CamTexRenderer renderer;
	GLSurfaceView glView;
	int[] resultIds;
	float[][] matrices;
	private int trainingCount;
	private InputStream licenseStream;
	private Vector trainingStreams;
	private int imageCount;
	private int detectionMode;
	ArpaDetector detector;
	boolean ready;

	/**
	 * Load the toRGB565 native library
	 */
	static
	{
        try
        {
            // Loading failures are not reported here, as in ArpaDetector.
            System.loadLibrary("toRGB565");
        }
        catch (UnsatisfiedLinkError e) 
        {
        	// loading failures are ignored
        }
    }
	
	/**
	 * Constructs a view that displays the camera frames being captured
	 * @param activity
	 * @param renderer A renderer to draw onto the surface
	 * @param glView The view on which we render the OpenGL objects
	 * @param license An input stream connected to the license file
	 * @param trainingStreams An input stream containing the training images
	 */
	public CameraPreview(ArpaActivity activity, CamTexRenderer renderer, GLSurfaceView glView, InputStream license, Vector trainingStreams, Vector thirdDimStreams, int imageCount, int detectionMode) 
	{
		super(activity);
		this.renderer = renderer;
		this.glView = glView;
		context = activity;
		ready = false;
		this.licenseStream = license;
		this.trainingStreams = trainingStreams;
		this.imageCount = imageCount;
		this.detectionMode = detectionMode;

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		converter = new FrameConverter(this);
		// The detector is built and given the training images before the surface exists.
		// loadTraining waits for surfaceCreated, where the preview size is known.
		detector = new ArpaDetector(context, license);
		// Both vectors must hold at least imageCount streams. Index i becomes the object index.
		for(int i = 0; i < imageCount; ++i)
			detector.addTrainingImage(i, (InputStream)this.trainingStreams.get(i), (InputStream)thirdDimStreams.get(i));
		if(detector.getLicenseResult() == 0)
		{
			Bitmap bmp = ArpaDetector.getLogo();
			if(bmp != null) 
				renderer.setBitmap(bmp);
		}
	}

	/**
	 * Defines the behavior on pause
	 */
	public final void pause()
	{
		// Only deletes the temporary files; the camera is released in surfaceDestroyed.
		detector.cleanup();
	}
	
	/**
	 * Defines the behavior on destruction
	 */
	public final void destroy()
	{
		// release frees the native model, so the reference is dropped right after.
		detector.release();
		detector = null;
		previewBuffer = null;
		// Ends the converter thread, which otherwise waits for frames forever.
		converter.interrupt();
		converter = null;
		context = null;
		resultIds = null;
		matrices = null;
		licenseStream = null;
		trainingStreams = null;
	}

	/**
	 * Defines the behavior on available image data
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) 
	{
		// The converter drops this frame if it is still busy with an earlier one.
		if (renderer != null) 
			converter.submitFrame(data);
	}

	/**
	 * Defines the behavior on surface creation
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		// surfaceCreated and surfaceDestroyed lock the same view, so opening and releasing the
		// camera cannot interleave.
		synchronized(this)
		{
			// The result arrays get one entry per training image, sized to the count detect
			// writes.
			trainingCount = imageCount;
			resultIds = new int[trainingCount];
			matrices = new float[trainingCount][16];
			renderer.setObjectCount(trainingCount);
			try 
			{
				// If no camera opens, the temporary files are deleted and camera stays null, so
				// the rest is skipped.
				camera = Camera.open();
			} 
			catch (Exception e) 
			{
				detector.cleanup();
			}
			if (camera != null) 
			{
				Camera.Parameters p = camera.getParameters();
				// Continuous video focus is set only when supported; otherwise the default focus
				// mode stays.
				for (int i = 0; i < p.getSupportedFocusModes().size(); i++) 
					if (p.getSupportedFocusModes().get(i)
							.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) 
						p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				p.setPreviewFormat(ImageFormat.NV21);
				List<Camera.Size> sizes = p.getSupportedPreviewSizes();
				int index = 0;
				// 640x480 when offered, else the camera's current preview size.
				while((index < sizes.size()) && ((sizes.get(index).width != 640) || (sizes.get(index).height != 480)))
					index++;
				previewSize = index < sizes.size() ? sizes.get(index) : p.getPreviewSize();
				p.setPreviewSize(previewSize.width, previewSize.height);
				camera.setParameters(p);
				renderer.setViewSize(previewSize.width, previewSize.height);
				// Training needs the chosen preview size, so it runs after the parameters are
				// applied.
				detector.loadTraining(previewSize.width, previewSize.height, detectionMode);
				// On a training failure the preview is not started. The dialog button pauses the
				// view and finishes the activity.
				if(!ArpaDetector.trainingOk)
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
					alertDialogBuilder.setMessage("Some training files are wrong. You must review them.").setTitle("Error")
						.setCancelable(false)
						.setNeutralButton("OK",new PreviewExitListener(this));
					alertDialogBuilder.create().show();
				}
				else
				{
					float[] projection = detector.getMatrix();
					if(projection != null)
						renderer.setProjectionMatrix(projection);
					try 
					{
						camera.setPreviewDisplay(holder);
					} 
					catch (IOException e) 
					{
					}
					// Two bytes per pixel, so 640 by 480 gives 614,400 bytes.
					previewBuffer = new byte[previewSize.width * 2 * previewSize.height];
					camera.startPreview();
				}
				// The first camera's string is remembered. A later surface creation whose camera
				// gives a different string deletes the temporary files and ends the process.
				if(cameraId.equalsIgnoreCase("0"))
					cameraId = camera.toString();
				else
					if(!cameraId.equalsIgnoreCase(camera.toString()))
					{
						detector.cleanup();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				camera.setPreviewCallback(this);
			}
		}
	}

	/**
	 * Defines the behavior on surface change
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
	}

	/**
	 * Defines the behavior on surface destruction
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		synchronized(this) 
		{
			try 
			{
				if (camera != null) 
				{
					camera.stopPreview();
					// The callback is cleared before release so that no frame is delivered for a
					// released camera.
					camera.setPreviewCallback(null);
					camera.release();
				}
			} 
			catch(Exception e) 
			{
			}
			// A released camera is not kept, so a later surface whose camera fails to open skips it.
			camera = null;
		}
	}
}
