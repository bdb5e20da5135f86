/*
 * Button handler for the missing-logo dialog; a click does nothing more.
 */
package unnamed;

import android.content.DialogInterface;

class MissingLogoListener implements DialogInterface.OnClickListener
{
	MissingLogoListener(ArpaDetector detector) {}

	@Override
	public void onClick(DialogInterface dialog, int which) {}

}
