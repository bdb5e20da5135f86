/*
 * Holds a handle to a native int vector made through the JNI bridge. Detection reads its entries
 * with get, and finalization frees the native memory once, after which the handle is zero.
 */
package unnamed;

import net.prilebex.libarpanftandroid.ARPANFTJNI;

public class IntVector
{
    private long nativeHandle;
    private boolean owned;
	public IntVector()
	{
		this(ARPANFTJNI.new_IntVector__SWIG_0(), true);
	}
	
	public IntVector(long nSize)
	{
		this(ARPANFTJNI.new_IntVector__SWIG_1(nSize),true);
	}
	
	private IntVector(long handle, boolean bOwn)
	{
		// bOwn is ignored, so every instance owns its handle.
		owned = true;
		nativeHandle = handle;
	}
	
	protected static long getHandle(IntVector obj)
	{
		return (obj == null) ? 0 : obj.nativeHandle;
	}
	
	@Override
	protected void finalize()
	{
		release();
	}
	
	private synchronized void release()
	{
		if (nativeHandle != 0)
		{
			if (owned)
			{
				owned = false;
				ARPANFTJNI.delete_IntVector(nativeHandle);
			}
			nativeHandle = 0;
		}
	}
	
	public final int get(int nIndex)
	{
		return (ARPANFTJNI.IntVector_get(nativeHandle, this, nIndex));
	}

}
