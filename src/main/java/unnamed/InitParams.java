/*
 * Owns a native string vector of a given size, filled with paths by index, and deletes it at most
 * once when finalized.
 */
package unnamed;

import net.prilebex.libarpanftandroid.ARPANFTJNI;

/**
 * Wraps the engine's native string vector that holds the training image paths.
 */
public class InitParams
{
    private long nativeHandle;
    private boolean owned;

	public InitParams(int nSize)
	{
		owned = true;
		nativeHandle = ARPANFTJNI.new_StringVector__SWIG_1(nSize);
	}
	
	protected static long getHandle(InitParams obj)
	{
		// A null wrapper yields handle 0.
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
				// Cleared before deleting so a repeated release never frees the vector twice.
				owned = false;
				ARPANFTJNI.delete_StringVector(nativeHandle);
			}
			nativeHandle = 0;
		}
	}
	
	public final void setFramePath(int nIndex, String path)
	{
		ARPANFTJNI.StringVector_set(nativeHandle, this, nIndex, path);
	}

}
