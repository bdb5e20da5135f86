/*
 * Plays the data sent by the launcher over the live camera image. onCreate opens the license,
 * image and third-dimension streams through ContentResolver, sets up the renderer for each object,
 * and builds a translucent GLSurfaceView over a CameraPreview. onStart either shows those views
 * plus a layout from the host app, or an error dialog. finishOnPause links onBackPressed and
 * onPause: a normal pause finishes with RESULT_OK, while back finishes with no result. onStop
 * pauses the camera and onDestroy releases the preview and renderer.
 */
package net.prilebex.libarpanftandroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import unnamed.CameraPreview;
import unnamed.EglConfigChooser;
import unnamed.FinishOnClickListener;

/**
 * Player screen: validates the training data in the extras, then builds the renderer, GL view and
 * camera preview. When trainingFilesInvalid is set, or the device lacks OpenGL ES 2.0, none of these
 * exist, so every lifecycle method checks for them first.
 */
public class ArpaActivity extends Activity {
	/**
	 * Stays null unless onCreate finished setup; onPause and onResume test it before use.
	 */
	private GLSurfaceView glSurfaceView;
    private CameraPreview cameraPreview;
    private CamTexRenderer renderer;
    /**
     * Opened in onCreate and passed to CameraPreview; onDestroy drops the reference.
     */
    private InputStream licenseStream;
    /**
     * Raw Vectors of InputStream; entry i belongs to object i.
     */
    private Vector imageStreams, thirdDimStreams;
    /**
     * finishOnPause starts true, so any pause ends the activity with RESULT_OK; onBackPressed
     * clears it. trainingFilesInvalid is set in onCreate and read in onStart.
     */
    private boolean finishOnPause = true, trainingFilesInvalid = false;
    private Vector textureNames;
    
/**
 * Finds a resource id by name through reflection on the package's R class. It takes the nested
 * class whose name after '$' equals pResourcename and reads its static int field pVariableName.
 * For example, ("pkg", "layout", "activity_main") reads R$layout.activity_main. Returns 0 when no
 * nested class matches or when any caught exception occurs.
 */
private static int getResourceId(String pPackageName, String pResourcename, String pVariableName) {
    
	int retval=0;
    try {
        Class res = Class.forName(pPackageName+".R");
        Class[] detectedClasses = res.getClasses();
        Class desiredClass = null;
   
        for(int i = 0; i < detectedClasses.length ; i ++ )
        {
            if( detectedClasses[i].getName().split("\\$")[1].equals(pResourcename)) {
              desiredClass = detectedClasses[i];
              break;
            }
        }
   
        if(desiredClass != null){
          // The field is static, so the object argument to getInt is ignored.
          retval = desiredClass.getField(pVariableName).getInt(desiredClass);
        }
    } catch (ClassNotFoundException e) {
        e.printStackTrace();
    } catch (IllegalArgumentException e) {
        e.printStackTrace();
    } catch (SecurityException e) {
        e.printStackTrace();
    } catch (IllegalAccessException e) {
        e.printStackTrace();
    } catch (NoSuchFieldException e) {
        e.printStackTrace();
	}
    return retval;
}

    @Override
	public void onBackPressed (){
		// The flag is cleared before finish, because finishing also runs onPause, which would
		// otherwise set RESULT_OK. With no setResult, the caller receives RESULT_CANCELED.
		finishOnPause = false;
		this.finish();
		return;
	}
    
    @Override
    protected void onCreate( Bundle pSavedInstanceState ) {
        super.onCreate( pSavedInstanceState );
      
      //Set no title and orientation landscape
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      Window window = getWindow();
      window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      // Must come before any content is set; here content is first set in onStart.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      
          final ActivityManager activityManager = (ActivityManager) this.getSystemService( Context.ACTIVITY_SERVICE );
          final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
          // reqGlEsVersion keeps the major version in its upper 16 bits. A 2.0 device reports
          // 0x20000 and a 3.0 device 0x30000; both pass.
          final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
          // Without ES 2.0 nothing is built and trainingFilesInvalid stays false, so onStart shows
          // neither the dialog nor the views.
          if( supportsEs2 ) {
        	  
        	  ContentResolver mCR = getContentResolver();
        	  Uri mInLicense, mImageUri, mTUri;
        	  Bundle extras = getIntent().getExtras();
        	  // Bundle.getInt gives 0 for a missing key.
        	  int numObjects = extras.getInt("numObjects");
        	  this.textureNames = new Vector();
        	  
        	  ArrayList<String> tNames = (ArrayList<String>)extras.getSerializable("textures");
        	  for(int i=0; i<tNames.size(); i++){
        		  this.textureNames.add(tNames.get(i));
        	  }
        	  
        	  mInLicense = Uri.parse(extras.getString("inLicense"));
        	  // If opening fails, licenseStream stays null and is still passed to CameraPreview.
        	  try{
        		  licenseStream = mCR.openInputStream(mInLicense);
        	  }catch(Exception e){}
        	  this.imageStreams = new Vector();
        	  ArrayList<String> iImages = (ArrayList<String>)extras.getSerializable("inImages");
          	  for(int i=0; i<iImages.size(); i++){
          		  mImageUri = Uri.parse(iImages.get(i));
          		  // A URI that fails to open is skipped, which shrinks the count. With 5 URIs and
          		  // one failure, there are 4 streams against numObjects 5, so the check below
          		  // marks the data invalid.
          		  try{
          			  this.imageStreams.add(mCR.openInputStream(mImageUri));
          		  }catch(Exception e){
          			  
          		  }
              }
          	  
          	  this.thirdDimStreams = new Vector();
        	  ArrayList<String> thirdDimFiles = (ArrayList<String>)extras.getSerializable("inTs");
              for(int i=0; i<thirdDimFiles.size(); i++){
          		  mTUri = Uri.parse(thirdDimFiles.get(i));
          		  try{
          			  this.thirdDimStreams.add(mCR.openInputStream(mTUri));
          		  }catch(Exception e){}
              }
              
              // Valid only if the image, third-dimension, texture-name and numObjects counts all
              // match; the pointer and transform lists are not checked.
              if ( (this.imageStreams.size()!=this.thirdDimStreams.size()) || (this.textureNames.size()!=this.imageStreams.size()) || (numObjects != this.imageStreams.size()) )//hay algún objeto que falta por tener algún archivo de ficheros que faltan
              		this.trainingFilesInvalid = true;
              if(!trainingFilesInvalid){
              //Set renderer with vertex, texture and translation, rotation, scale
              int isMultitracking = extras.getBoolean("isMultitracking") ? 1 : 0;
              // The renderer is built only after validation, so every texture name has a matching
              // object.
              this.renderer = new CamTexRenderer(this, this.textureNames);
              this.renderer.setNativeObjectCount(numObjects);  
              this.renderer.setTexturedVertexSize(extras.getInt("sizeOfVertexDataTextured"));
              ArrayList<Long> vPointers = (ArrayList<Long>)extras.getSerializable("vertexPointer");
              ArrayList<Long> tPointers = (ArrayList<Long>)extras.getSerializable("texCoordPointer");           
              ArrayList<Integer> numV = (ArrayList<Integer>)extras.getSerializable("numVertex");
              ArrayList<ArrayList<Float>> translate = (ArrayList<ArrayList<Float>>)extras.getSerializable("translation");
              ArrayList<ArrayList<Float>> rotate = (ArrayList<ArrayList<Float>>)extras.getSerializable("rotation");
              ArrayList<ArrayList<Float>> scaled = (ArrayList<ArrayList<Float>>)extras.getSerializable("scale");
              for(int i=0; i<numObjects; i++){
            	  this.renderer.bindVertexPointer(i, vPointers.get(i));
            	  this.renderer.bindTexCoordPointer(i, tPointers.get(i));
            	  this.renderer.setVertexCount(i, numV.get(i));
            	  // Indexes 0, 1 and 2 are x, y and z, in the order the launcher added them.
            	  ArrayList<Float> traux = translate.get(i);
            	  this.renderer.translateX(i, traux.get(0));
            	  this.renderer.translateY(i, traux.get(1));
            	  this.renderer.translateZ(i, traux.get(2));
            	  ArrayList<Float> rotaux = rotate.get(i);
            	  this.renderer.rotateX(i, rotaux.get(0));
            	  this.renderer.rotateY(i, rotaux.get(1));
            	  this.renderer.rotateZ(i, rotaux.get(2));
            	  ArrayList<Float> scalaux = scaled.get(i);
            	  this.renderer.scaleX(i, scalaux.get(0));
            	  this.renderer.scaleY(i, scalaux.get(1));
            	  this.renderer.scaleZ(i, scalaux.get(2));
              }
              
              this.glSurfaceView = new GLSurfaceView( this );
              
              // Layering the GL surface over other media surfaces, with a translucent pixel
              // format, lets the camera image show through wherever the renderer leaves alpha at
              // zero.
              glSurfaceView.setZOrderMediaOverlay(true);
              glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
              // Requests an ES 2.0 context, the version checked above.
              glSurfaceView.setEGLContextClientVersion( 2 );
              glSurfaceView.setEGLConfigChooser(new EglConfigChooser( 8, 8, 8, 8, 16, 0, true));
              glSurfaceView.setRenderer( this.renderer );
              // Frames are drawn only when requestRender is called, not in a continuous loop.
              glSurfaceView.setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
              
              
              // Receives the renderer and GL view, all opened streams, the object count and the
              // multitracking flag as 0 or 1.
              this.cameraPreview = new CameraPreview( this, this.renderer, glSurfaceView, this.licenseStream, this.imageStreams, this.thirdDimStreams, numObjects, isMultitracking );//camera video stream
              
              
              
          }}
      }
    
    @Override
      public void onDestroy() {
		  super.onDestroy();
		  // Neither preview nor renderer exists when the data was invalid or OpenGL ES 2.0 is missing.
		  if(cameraPreview != null){
			 cameraPreview.destroy();
			 renderer.release();
			 this.licenseStream = null;
			 this.imageStreams = null;
			 this.thirdDimStreams = null;
			 this.textureNames = null;
			 cameraPreview = null;
			 renderer = null;
			 System.gc();
		  }
      }
    
    @Override
      public void onPause() {
		  super.onPause();
		  if(glSurfaceView != null){
			  // The GL thread is paused whenever the view exists, even when the activity is not
			  // finishing.
			  this.glSurfaceView.onPause();
		  // Any pause other than back (home, screen off, another activity) ends the player with
		  // RESULT_OK, which makes MainActivity launch it again.
		  if(finishOnPause){
			  Intent result = new Intent();
			  setResult(Activity.RESULT_OK, result);  
			  this.finish();
		  }
		  }
      }
    
    @Override
      public void onResume() {
		  super.onResume();
		  if(glSurfaceView != null)
			  this.glSurfaceView.onResume();
      }
    
    @Override
    public void onStart() {
        super.onStart();
        if(this.trainingFilesInvalid){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		// setCancelable(false) means the back key does not dismiss the dialog; only its button,
		// whose listener is given this activity, closes it.
		builder.setMessage("Some training files are wrong. You must review them.")
				.setTitle("Error").setCancelable(false)
				.setNeutralButton("OK", new FinishOnClickListener(this));
		final AlertDialog alert = builder.create();
			alert.show();
		}else if(cameraPreview != null){
		// The camera preview is the base content, with the GL view stacked over it at full size.
		setContentView(cameraPreview);
		addContentView(this.glSurfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// The layout is looked up by name in the running app's package, so it comes from the host
		// app, not from this library.
		final int layoutId = ArpaActivity.getResourceId(this.getApplicationContext().getPackageName(),"layout", "activity_main");
        final LayoutInflater myLayoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = myLayoutInflater.inflate(layoutId, null);
		
			addContentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			mView.setVisibility(View.VISIBLE);
		}
	}

    
    @Override
    public void onStop() {
        super.onStop();
        if(cameraPreview != null){
        // The camera preview is paused in onStop, not in onPause.
        cameraPreview.pause();
        }
        // Requests a collection each time the activity stops, whether or not the preview exists.
        System.gc();

        
    }
}
