package unnamed;

import android.content.DialogInterface;

/**
 * Button handler for the logo error dialog; clicking only dismisses it.
 */
class MissingLogoListener implements DialogInterface.OnClickListener
{
	MissingLogoListener(ArpaDetector a) {}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {}

}
