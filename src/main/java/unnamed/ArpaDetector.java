package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Provides means for image analysis with the help of the native engine.
 *
 */
public class ArpaDetector
{
	private String outputPath;
	private long startTime;
	private Mat516 model;
	private ArpanftImpl arpanftcpu;
	private IntVector vector;
	Context context;
	private ArrayList framePaths;
	private String dataDir;
	private String tempPath;
	private int frameCount;
	private boolean licensed;
	private int licenseResult;
	private static Bitmap logo;
	private boolean logoMissing = false;
	private String secondOutputPath;

	/** Load the dynamic libraries iconv and libxml2 */
	static
	{
		// Each library is loaded in its own try, so a failure on one does not stop the attempt on
		// the other. Failures are not reported here.
		try
		{
			System.loadLibrary("iconv");
		}
		catch (UnsatisfiedLinkError e) 
		{
	        // loading failures are ignored
	    }
		try
		{
			System.loadLibrary("xml2");
		}
		catch (UnsatisfiedLinkError e) 
		{
	        // loading failures are ignored
	    }
	}
	
	/**
	 * Checks the license provided and performs some initializations
	 * @param context The application context.
	 * @param licenseStream An input stream connected to the remote or local path with the license.
	 */
	public ArpaDetector(Context context, InputStream licenseStream)
	{
		// The model is filled by getData in detect and read back per object and element. It is
		// freed in release.
		model = ArpanftHelper.new_mat516();
		arpanftcpu = new ArpanftImpl();
		
		this.context = context;
		framePaths = new ArrayList();
		// Everything under this directory is deleted by cleanup: the license copy, the logo copy
		// and the per-object training directories.
		dataDir = Environment.getExternalStorageDirectory() + "/tmprpa";
		ensureExternalDir("/tmprpa");
		
		FileOutputStream out = null;
		try 
		{
			// The native check reads the license from a file path, so the stream is copied to disk
			// first.
			out = new FileOutputStream(dataDir + "/license");
		} 
		catch (FileNotFoundException e1) {}
		
		byte[] chunk = new byte[1024];
		int count = 0;
		try
		{
			while ((count = licenseStream.read(chunk)) > 0) 
				out.write(chunk, 0, count);
		} 
		catch (IOException e) {}
		finally
		{
			// licensed stays false here and is set only after the native check below.
			licensed = false;
			try 
			{
				licenseStream.close();
			} 
			catch (IOException e) {}
			try 
			{
				out.close();
			} 
			catch (IOException e) 
			{
				String msg = e.getMessage();
			}
		}

		File pathFile = null;
		
		try 
		{
			// A scratch file for the native check and logo loading. It is deleted once both are
			// done.
			pathFile = File.createTempFile("file0.txt", ".tmp", context.getCacheDir());
		}
		catch (IOException e) 
		{
			String msg = e.getMessage();
		}

		//check license
		tempPath = pathFile.getAbsolutePath();
		licenseResult = arpanftcpu.checkLicense(context.getPackageName(), context.getString(context.getApplicationInfo().labelRes), tempPath, dataDir + "/license");
		// Negative results fail the check. Zero still counts as licensed but adds the bundled logo
		// and the time limit in detect. Positive results get neither.
		if (licenseResult >= 0) 
		{
			licensed = true;
			if(licenseResult == 0)
			{
				out = null;
				try 
				{
					out = new FileOutputStream(dataDir + "/logo.png");
				} 
				catch (FileNotFoundException e1) {}
				
				chunk = new byte[1024];
				count = 0;
				boolean isMissing = false;
				try
				{
					// If the asset is absent the error is shown here, and isMissing stops a second
					// dialog below.
					if(!Arrays.asList(context.getAssets().list("")).contains("ARPALogo.png"))
					{
						showLogoError();
						isMissing = true;
					}
					else
					{
						InputStream in = context.getAssets().open("ARPALogo.png");
						try
						{
							while ((count = in.read(chunk)) > 0) 
								out.write(chunk, 0, count);
						}
						catch(IOException e) {}
						finally
						{
							try 
							{
								in.close();
							} 
							catch (IOException e) 
							{
								String msg = e.getMessage();
							}
							
							try 
							{
								out.close();
							} 
							catch (IOException e) 
							{
								String msg = e.getMessage();
							}
						}
					}
				}
				catch(IOException e)
				{
					String msg = e.getMessage();
				}
				// loadLogo returns the path of the image to decode, or the string "ERROR".
				String imagePath = arpanftcpu.loadLogo(tempPath, dataDir + "/logo.png");
				if (imagePath.equals("ERROR"))
				{
					if(!isMissing)
						showLogoError();
				}
				try 
				{
					logo = BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(imagePath)));
					// decodeStream returns null for data it cannot decode, which also raises the
					// logo error.
					if(logo == null)
					{
						showLogoError();
					}
				}
				catch(IOException e)
				{
					String msg = e.getMessage();
				}
			}
		}
		else
			licensed = false;
		deleteRecursive(new File(tempPath));
		if (!licensed) 
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			alertDialogBuilder.setTitle("Incorrect license").setMessage("Your license is incorrect or can't be found").setNeutralButton("Ok", new TrainingErrorListener(this)).create().show();
		}
		// showLogoError sets logoMissing, so a missing or bad logo disables detection even when
		// the license check passed.
		if(logoMissing)
			licensed = false;
	}

	/**
	 * Deletes a file or directory.
	 * @param fileOrDirectory The file or directory that we wish to erase
	 */
	private void deleteRecursive(File fileOrDirectory) 
	{
	    // Children are removed first because deleting a directory fails while it still has
	    // entries.
	    if (fileOrDirectory.isDirectory())
	    {
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);
	    }

	    fileOrDirectory.delete();
	}
	
	
	/**
	 * Makes sure that a directory exists
	 * @param dirName The directory that we wish to check
	 */
	private static boolean ensureExternalDir(String dirName) 
	{
        File root = 
        		new File(Environment.getExternalStorageDirectory() + dirName);
        // Returns true when the directory already exists or was just created.
        if(root.exists() || root.mkdirs()) 
        {
            return true;
        }
        return false;
	}
	
	/**
	 * Retrieves the logo to display
	 * @return A bitmap containing the logo to display
	 */
	public static Bitmap getLogo() 
	{
		// This is static, so it holds the logo decoded by the most recent detector with result
		// zero, or null.
		return logo;
	}
	
	/**
	 * Displays an alert on wrong or missing logo
	 */
	private void showLogoError()
	{
		logoMissing = true;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		alertDialogBuilder.setTitle("Error").setMessage("Logo file is missing or incorrect").setNeutralButton("Ok", new MissingLogoListener(this)).create().show();
	}
	
	/**
	 * Returns the result of license check
	 * @return The license check result
	 */
	public final int getLicenseResult()
	{
		return licenseResult;
	}

	/**
	 * Initializes training of the engine 
	 * @param width The width of the frames of the camera feed
	 * @param height The height of the frames of the camera feed
	 * @param mode The training mode (single/multi tracking)
	 */
	public final void loadTraining(int width, int height, int mode)
	{
		if (licensed) 
		{
			File pathFile = null;
			
			try 
			{
				pathFile = File.createTempFile("file.txt", ".tmp", context.getCacheDir());
			}
			catch (IOException e) 
			{
			}

			outputPath = pathFile.getAbsolutePath();
			
			try 
			{
				pathFile = File.createTempFile("file2.txt", ".tmp", context.getCacheDir());
			}
			catch (IOException e) 
			{
			}

			secondOutputPath = pathFile.getAbsolutePath();
			
			// Only images added before this call are trained. frameCount fixes the vector size and
			// how many entries detect writes.
			frameCount = framePaths.size();
			vector = new IntVector(frameCount);
			
			InitParams params = new InitParams(frameCount);
			for (int i = 0; i < frameCount; ++i)
				params.setFramePath(i, (String)framePaths.get(i));
			// trainingOk is static and is read by CameraPreview right after this call to decide
			// whether to start the preview.
			trainingOk = arpanftcpu.init(params, width, height, outputPath, secondOutputPath);
			arpanftcpu.setMultitracking(mode);
			// outputPath is removed at once. secondOutputPath stays until cleanup.
			deleteRecursive(new File(outputPath));
			// The time limit clock starts when training loads, and only for result zero.
			if(licenseResult == 0)
				this.startTime = System.nanoTime();
		}
	}
	public static boolean trainingOk = true;
	
	/**
	 * Adds a new training image
	 * @param objectIndex The id of the new training object
	 * @param trainingStream The input stream that provides the training image
	 * @param thirdDimStream The input stream that provides the third dimension
	 */
	public final void addTrainingImage(int objectIndex, InputStream trainingStream, InputStream thirdDimStream)
	{
		if (licensed) 
		{
			// Each object gets a directory named after its index, so reusing an index overwrites
			// that object's files. The order of the calls sets the object order in detect.
			String objectDir = "/tmprpa/" + objectIndex;
			ensureExternalDir(objectDir);
			dataDir = Environment.getExternalStorageDirectory() + "/tmprpa";
			String path = Environment.getExternalStorageDirectory() + objectDir;
			String newPath = null;
			FileOutputStream out = null;
			
			try 
			{
				out = new FileOutputStream(path + "/test.bmp");
			} 
			catch (FileNotFoundException e1) {}
			
			byte[] chunk = new byte[1024];
			int count = 0;
			try
			{
				while ((count = trainingStream.read(chunk)) > 0) 
					out.write(chunk, 0, count);
			} 
			catch (IOException e) 
			{
			}
			finally
			{
				try 
				{
					trainingStream.close();
				} 
				catch (IOException e) 
				{
				}
				
				try 
				{
					out.close();
				} 
				catch (IOException e) 
				{
				}
			}
			
			out = null;
			try 
			{
				out = new FileOutputStream(path + "/testt");
			} 
			catch (FileNotFoundException e1) {}
			
			chunk = new byte[1024];
			count = 0;
			try
			{
				while ((count = thirdDimStream.read(chunk)) > 0) 
					out.write(chunk, 0, count);
			} 
			catch (IOException e) 
			{
			}
			finally
			{
				try 
				{
					thirdDimStream.close();
				} 
				catch (IOException e) 
				{
				}
				
				try 
				{
					out.close();
				} 
				catch (IOException e) 
				{
				}
			}
			// Only the image path is recorded, once per object; the third dimension file sits beside
			// it in the same directory.
			newPath = path + "/test.bmp";
			if(!framePaths.contains(newPath))
				framePaths.add(newPath);
		}
	}
	
	/**
	 * Performs image analysis on a frame
	 * @param frame The frame that will be analyzed
	 * @param matrices The matrices to be filled in
	 * @param state The visible objects
	 * @return Whether we obtained sensible data from the image analysis
	 */
	public final boolean detect(byte[] frame, float[][] matrices, int[] state)
	{
		boolean out = false;
		if (licensed)
		{
			// 30,000,000,000 ns is 30 seconds after loadTraining. This frame is still analysed,
			// but later calls return false. The dialog is posted to the main looper because detect
			// runs on a worker thread.
			if(licenseResult == 0 && System.nanoTime() - startTime > 30000000000l)
			{
				licensed = false;
				new Handler(Looper.getMainLooper()).post(new TimeLimitNotifier(this));
			}
			out = arpanftcpu.getData(frame, model, vector);
			if(out)
			{
				// state needs frameCount entries and matrices frameCount rows of 16. Only objects
				// with state 1 get new matrix values; the others keep their old ones.
				for(int index = 0; index < frameCount; ++index)
				{
					state[index] = vector.get(index);
					if(state[index] == 1)
					{
						for(int z = 0; z < 16; z++)
							matrices[index][z] = ArpanftHelper.mat516_get(model, index, z);
					}
				}
			}
		}
		return out;
	}
	
	/**
	 * Retrieves the projection matrix
	 * @return The matrix that places the camera at the origin
	 */
	public final float[] getMatrix()
	{
		float[] o = null;
		if (licensed) 
		{
			// Returns null while unlicensed, and callers check for that.
			Descriptor f16 = ArpanftHelper.new_floatArray(16);
			arpanftcpu.getProjectionMatrix(f16);
			o = new float[16];
			for(int z = 0; z < 16; z++)
				o[z] = ArpanftHelper.floatArray_getitem(f16, z);
		}
		return o;
	}
	
	/**
	 * Deletes all temporary resources used in image analysis
	 */
	public final void cleanup()
	{
		deleteRecursive(new File(dataDir));
		// secondOutputPath is set only by loadTraining.
		if(licensed && secondOutputPath != null)
			deleteRecursive(new File(secondOutputPath));
	}
	
	/**
	 * Deletes all resources related to image analysis
	 */
	public final void release()
	{
		arpanftcpu = null;
		vector = null;
		context = null;
		framePaths = null;
		// After this the detector must not be used; the native model is freed.
		ArpanftHelper.free_mat516(model);
	}
}
