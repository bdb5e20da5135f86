package unnamed;

import android.content.DialogInterface;

/**
 * Button handler for the license dialog; clicking only dismisses it.
 */
class TrainingErrorListener implements DialogInterface.OnClickListener
{
	/**
	 * the dialog constructor
	 */
	TrainingErrorListener(ArpaDetector arpaDetector) {}

	/**
	 * dialog button event behavior
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {}

}
