/*
 * Wraps one native ARPANFT implementation instance, created by the public constructor and
 * addressed by nativePtr. Each public method passes the pointer, this object and its arguments to
 * the matching ARPANFTJNI call, unwrapping Descriptor, Mat516, InitParams and IntVector arguments
 * into handles. The native instance is deleted in release, which finalize calls when the object is
 * collected.
 */
package unnamed;

import net.prilebex.libarpanftandroid.ARPANFTJNI;

public class ArpanftImpl {
	private long nativePtr;
	private boolean ownsNative = true;
	
	public ArpanftImpl(){
		this(ARPANFTJNI.new_ARPANFT_Impl(),true);
	}
	
  private ArpanftImpl(long handle,boolean ownsMemory){
	  
	  this.nativePtr=handle;
	  
  }
  
  /**
   * Deletes at most once: ownsNative is cleared before the delete and the pointer is then zeroed,
   * so any later call does nothing.
   */
  private synchronized void release() {
		 if(this.nativePtr != 0){
			 if(this.ownsNative){
				 this.ownsNative = false;
				 ARPANFTJNI.delete_ARPANFT_Impl(this.nativePtr);
			 }
			 this.nativePtr = 0;
		 }
	 }
  
  public final int checkLicense(String license,String product,String packageName,String device){
	  return ARPANFTJNI.ARPANFT_Impl_checkLicense(this.nativePtr,this,license,product,packageName, device);
  }
  
  public final String loadLogo(String assetPath,String fileName){
	  return ARPANFTJNI.ARPANFT_Impl_loadLogo(this.nativePtr,this,assetPath,fileName);
  }
  
  public final void setMultitracking(int mode){
	  ARPANFTJNI.ARPANFT_Impl_setMultitracking(this.nativePtr,this,mode);
  }
  
  public final void getProjectionMatrix(Descriptor matrix){
	  ARPANFTJNI.ARPANFT_Impl_getProjectionMatrix(this.nativePtr,this,Descriptor.getHandle(matrix));
  }
  
  public final boolean init(InitParams params,int width, int height,String path,String options){
	  return ARPANFTJNI.ARPANFT_Impl_init__SWIG_0(this.nativePtr,this,InitParams.getHandle(params),params, width, height, path,options);
  }
  
  public final boolean getData(byte[] frame, Mat516 matrix, IntVector ids){
	  return ARPANFTJNI.ARPANFT_Impl_getData(this.nativePtr,this,frame,Mat516.getHandle(matrix),IntVector.getHandle(ids),ids);
  }

  @Override
  protected void finalize() {
	  release();
  }

}
