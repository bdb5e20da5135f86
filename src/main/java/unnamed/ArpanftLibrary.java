package unnamed;

import net.prilebex.libarpanftandroid.ARPANFTJNI;

public interface ArpanftLibrary 
{

	/**
	 * Set by loadConstants when the interface is initialized.
	 */
	static final boolean initialized = loadConstants();

	/**
	 * Reads the native constants once; always returns true.
	 */
	public static boolean loadConstants()
	{
	    // Return values are discarded; only the native calls themselves happen here.
	    ARPANFTJNI.UBRK_get();
	    ARPANFTJNI.HBRD_get();
	    ARPANFTJNI.HMOO_get();
	    ARPANFTJNI.MAX_DETECTIONS_get();
	    ARPANFTJNI.RED_MASK_get();
	    ARPANFTJNI.GREEN_MASK_get();
	    ARPANFTJNI.BLUE_MASK_get();

		return true;
	}

}
