/*
 * Declares static native entry points into the "arpanft" library. The static initializer loads the
 * library the first time the class is used. Native objects are handled as opaque long handles that
 * Java only passes back into these methods; many calls take the handle together with the matching
 * Java object. The constant getters read values from the native side at run time.
 */
package net.prilebex.libarpanftandroid;

import unnamed.ArpanftImpl;
import unnamed.IntVector;
import unnamed.InitParams;

public class ARPANFTJNI {
	    /**
	     * Handles made by the new_ methods are plain long values, and the delete_ and free_
	     * methods take them back.
	     */
	    public final static native long new_ARPANFT_Impl();
	    public final static native void delete_ARPANFT_Impl(long jarg1);
	    public final static native float floatArray_getitem(long jarg1, int jarg2);
	    public final static native long new_floatArray(int jarg1);
	    public final static native float mat516_get(long jarg1, int jarg2, int jarg3);
	    public final static native long new_mat516();
	    public final static native void free_mat516(long jarg1);
	    /**
	     * Takes the implementation handle and an InitParams handle, each with its Java object,
	     * then two ints and two strings, and returns a success flag.
	     */
	    public final static native boolean ARPANFT_Impl_init__SWIG_0(long jarg1, ArpanftImpl jarg1_, long jarg2, InitParams jarg2_, int jarg3, int jarg4, String jarg5, String jarg6);
	    public final static native void ARPANFT_Impl_getProjectionMatrix(long jarg1, ArpanftImpl jarg1_, long jarg2);
	    public final static native String ARPANFT_Impl_loadLogo(long jarg1, ArpanftImpl jarg1_, String jarg2, String jarg3);
	    /**
	     * Takes a frame as byte[], two raw long values and an IntVector to fill, and returns a
	     * boolean.
	     */
	    public final static native boolean ARPANFT_Impl_getData(long jarg1, ArpanftImpl jarg1_, byte[] jarg2, long jarg3, long jarg4, IntVector jarg5);
	    public final static native void ARPANFT_Impl_setMultitracking(long jarg1, ArpanftImpl jarg1_, int jarg2);
	    public final static native int ARPANFT_Impl_checkLicense(long jarg1, ArpanftImpl jarg1_, String jarg2, String jarg3, String jarg4, String jarg5);
	    /**
	     * Constants are fetched through native getters, so Java holds no copy of their values.
	     */
	    public final static native int RED_MASK_get();
	    public final static native int GREEN_MASK_get();
	    public final static native int BLUE_MASK_get();
	    public final static native int UBRK_get();
	    public final static native int HBRD_get();
	    public final static native int HMOO_get();
	    public final static native int MAX_DETECTIONS_get();
	    public final static native long new_StringVector__SWIG_0();
	    public final static native long new_StringVector__SWIG_1(long jarg1);
	    public final static native void StringVector_set(long jarg1, InitParams jarg1_, int jarg2, String jarg3);
	    public final static native void delete_StringVector(long jarg1);
	    public final static native long new_IntVector__SWIG_0();
	    public final static native long new_IntVector__SWIG_1(long jarg1);
	    public final static native int IntVector_get(long jarg1, IntVector jarg1_, int jarg2);
	    public final static native void delete_IntVector(long jarg1);

	    static {
	      // Runs before any native method here can be called. Unlike MainActivity, which only logs
	      // a failed load, a failure here prints the error and ends the whole process with status
	      // 1.
	      try {
	          System.loadLibrary("arpanft");
	      } catch (UnsatisfiedLinkError e) {
	        System.err.println("Native code library failed to load. \n" + e);
	        System.exit(1);
	      }
	    }
}
