/*
 * Starts the player activity and collects the object data it needs from a native library that is
 * loaded when the class is first used. launcher calls setObjects first, then reads the object
 * count and, for each index, the vertex and texture-coordinate addresses, vertex count and
 * transform values. It packs these, with fixed texture names and raw-resource URIs, into extras
 * for ArpaActivity. onActivityResult closes the loop: a RESULT_OK reply runs launcher again, and
 * RESULT_CANCELED finishes this activity.
 */
package net.prilebex.arpaplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import net.prilebex.libarpanftandroid.ArpaActivity;

public class MainActivity extends Activity {
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQUEST_PLAYER = 0;
	static {
		try {
	        System.loadLibrary("Objects");
		} catch (UnsatisfiedLinkError e) {
	        // A load failure is only logged, so the first native call in launcher would then throw
	        // UnsatisfiedLinkError.
	        Log.e("JNI", "WARNING: Could not load libObjects.so");
	    }
	}

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The player is started right away, so the layout set above is seen only briefly before
        // ArpaActivity covers it.
        this.launcher();
        }

    private native void	setObjects();
    private native int getSizeOfVertexDataTextured();
    private native int getNumberOfObjects();
    /**
     * Each per-object getter takes an index from 0 to getNumberOfObjects() - 1, as the loop in
     * launcher uses it.
     */
    private native int getNumberOfVertices(int pos);
    /**
     * Addresses come back as plain long values. They are sent on as numbers, and ArpaActivity
     * gives them to the renderer's bind methods.
     */
    private native long getVertexPointer(int pos);
    private native long getTexCoordPointer(int pos);
	private native float getTranslationX(int pos);
	private native float getTranslationY(int pos);
	private native float getTranslationZ(int pos);
	private native float getRotationX(int pos);
	private native float getRotationY(int pos);
	private native float getRotationZ(int pos);
	private native float getScaleX(int pos);
	private native float getScaleY(int pos);
	private native float getScaleZ(int pos);
    
	public void launcher(){
		this.setObjects();
		Log.v("TAG", "Launcher");
		int numObjects = this.getNumberOfObjects();
		boolean isMultitracking = false;
		
		// ArpaActivity rejects the data unless textures, inImages and inTs each hold exactly
		// numObjects entries. With five entries in each list here, the native count must be 5.
		ArrayList<String> textures = new ArrayList<String>();
		String tex1 = "TexturaPiramide.png";
	    String tex2 = "TexturaPiramide.png";
	    String tex3 = "TexturaPiramide.png";
	    String tex4 = "TexturaPiramide.png";
	    String tex5 = "TexturaPiramide.png";
	    textures.add(tex1);
	    textures.add(tex2);
	    textures.add(tex3);
	    textures.add(tex4);
	    textures.add(tex5);
	    
	    ArrayList<String> inImages = new ArrayList<String>();
	    // Each URI is built from the package name and a raw resource id. ArpaActivity opens it
	    // through ContentResolver and skips any URI that fails to open, which makes the counts
	    // disagree and the data invalid.
	    String mInImage1 = "android.resource://net.prilebex.arpaplayer/"+R.raw.arpatarget1;
	    String mInImage2 = "android.resource://net.prilebex.arpaplayer/"+R.raw.arpatarget2;
	    String mInImage3 = "android.resource://net.prilebex.arpaplayer/"+R.raw.arpatarget3;
	    String mInImage4 = "android.resource://net.prilebex.arpaplayer/"+R.raw.arpatarget4;
	    String mInImage5 = "android.resource://net.prilebex.arpaplayer/"+R.raw.arpatarget5;
	    inImages.add(mInImage1);
	    inImages.add(mInImage2);
	    inImages.add(mInImage3);
	    inImages.add(mInImage4);
	    inImages.add(mInImage5);
	    ArrayList<String> inTs = new ArrayList<String>();
	    // Each entry pairs by index with the inImages entry of the same number.
	    String mInT1 = "android.resource://net.prilebex.arpaplayer/"+R.raw.arpatarget1t;
	    String mInT2 = "android.resource://net.prilebex.arpaplayer/"+R.raw.arpatarget2t;
	    String mInT3 = "android.resource://net.prilebex.arpaplayer/"+R.raw.arpatarget3t;
	    String mInT4 = "android.resource://net.prilebex.arpaplayer/"+R.raw.arpatarget4t;
	    String mInT5 = "android.resource://net.prilebex.arpaplayer/"+R.raw.arpatarget5t;
	    inTs.add(mInT1);
	    inTs.add(mInT2);
	    inTs.add(mInT3);
	    inTs.add(mInT4);
	    inTs.add(mInT5);

	    Intent myIntent = new Intent(getBaseContext(), ArpaActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // ArrayList is Serializable, so putExtra stores it as a Serializable extra, and
	    // ArpaActivity reads it back with getSerializable.
	    myIntent.putExtra("textures", textures);
	    myIntent.putExtra("inLicense", "android.resource://net.prilebex.arpaplayer/"+R.raw.license);
	    myIntent.putExtra("inImages", inImages);
	    myIntent.putExtra("inTs", inTs);
	    myIntent.putExtra("numObjects", numObjects);
	    myIntent.putExtra("sizeOfVertexDataTextured", this.getSizeOfVertexDataTextured());
	    myIntent.putExtra("isMultitracking", isMultitracking);
	    
	    ArrayList<Long> vPointers = new ArrayList<Long>();
	    ArrayList<Long> tPointers = new ArrayList<Long>();
	    ArrayList<Integer> numVAr = new ArrayList<Integer>();
	    ArrayList<ArrayList<Float>> trans = new ArrayList<ArrayList<Float>>();
	    ArrayList<ArrayList<Float>> rotat = new ArrayList<ArrayList<Float>>();
	    ArrayList<ArrayList<Float>> scale = new ArrayList<ArrayList<Float>>();
	    // The loop builds parallel lists indexed by object. Each transform is a three-element list
	    // in x, y, z order, which ArpaActivity reads with get(0) to get(2). For example, the
	    // rotation of object 2 is rotat.get(2) = [rotX, rotY, rotZ].
	    for(int i=0;i<numObjects;i++){
	    	vPointers.add(this.getVertexPointer(i));
	    	tPointers.add(this.getTexCoordPointer(i));
	    	numVAr.add(this.getNumberOfVertices(i));
	    	
	    	ArrayList<Float> tr = new ArrayList<Float>();
	    	tr.add(this.getTranslationX(i));
	    	tr.add(this.getTranslationY(i));
	    	tr.add(this.getTranslationZ(i));
	    	trans.add(tr);

	    	ArrayList<Float> rot = new ArrayList<Float>();
	    	rot.add(this.getRotationX(i));
	    	rot.add(this.getRotationY(i));
	    	rot.add(this.getRotationZ(i));
	    	rotat.add(rot);

	    	ArrayList<Float> sc = new ArrayList<Float>();
	    	sc.add(this.getScaleX(i));
	    	sc.add(this.getScaleY(i));
	    	sc.add(this.getScaleZ(i));
	    	scale.add(sc);
	    }
	    myIntent.putExtra("vertexPointer", vPointers);
	    myIntent.putExtra("texCoordPointer", tPointers);
	    myIntent.putExtra("numVertex", numVAr);
	    myIntent.putExtra("translation", trans);
	    myIntent.putExtra("rotation", rotat);
	    myIntent.putExtra("scale", scale);
	    startActivityForResult(myIntent, REQUEST_PLAYER);
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == REQUEST_PLAYER) {
	    	if (resultCode == RESULT_OK) {
	    		// ArpaActivity replies RESULT_OK when it finishes from onPause, so pausing the
	    		// player relaunches it with fresh native data.
	    		this.launcher();
	    	}
	    	// Back in ArpaActivity finishes without setResult, so the reply is RESULT_CANCELED and
	    	// the app closes here.
	    	if (resultCode == Activity.RESULT_CANCELED) {
	    		this.finish();
	    	}
	    }     
    }
}
