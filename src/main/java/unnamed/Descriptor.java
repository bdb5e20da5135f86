package unnamed;

/**
 * Wraps a native float array handle from new_floatArray.
 */
public class Descriptor
{
	private long nativeHandle;

	public Descriptor(long handle)
	{
		nativeHandle = handle;
	}

	protected static long getHandle(Descriptor obj)
	{
		// null maps to handle 0.
		return (obj == null) ? 0 : obj.nativeHandle;
	}
}
