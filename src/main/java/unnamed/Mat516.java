package unnamed;

/**
 * Wraps a native matrix handle from new_mat516; ArpanftHelper.free_mat516 frees it.
 */
public class Mat516
{
	private long nativeHandle;

	public Mat516(long handle)
	{
		nativeHandle = handle;
	}

	protected static long getHandle(Mat516 obj)
	{
		// null maps to handle 0.
		return (obj == null) ? 0 : obj.nativeHandle;
	}
}
