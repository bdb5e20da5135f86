/*
 * Static helpers that unwrap Java wrapper objects into native handles for ARPANFTJNI calls and
 * wrap newly created native handles, returning null when the native side returns 0.
 */
package unnamed;

import net.prilebex.libarpanftandroid.ARPANFTJNI;

public class ArpanftHelper implements ArpanftLibrary{
	
	/*********************
	 * ARPANFT_Types 
	 *********************/
	
	static public float mat516_get(Mat516 matrix,int r,int c){
		
		// Row and column indices go to native code without any check on the Java side.
		return ARPANFTJNI.mat516_get(Mat516.getHandle(matrix),r,c);
		
	}
	
	static public float floatArray_getitem(Descriptor array,int idx){
		return ARPANFTJNI.floatArray_getitem(Descriptor.getHandle(array),idx);
	}
	
	static public Mat516 new_mat516(){
		long handle=ARPANFTJNI.new_mat516();
		return handle==0 ? null : new Mat516(handle);
		
	}
	
	// The requested size is ignored; the native array always holds 16 floats.
	static public Descriptor new_floatArray(int size){
		long handle=ARPANFTJNI.new_floatArray(16);
		return handle==0 ? null : new Descriptor(handle);
	}
	
	static public void free_mat516(Mat516 matrix){
		
		ARPANFTJNI.free_mat516(Mat516.getHandle(matrix));
		
	}
	


}
