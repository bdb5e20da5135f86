/*
 * Shows the time-limit dialog; detect posts it to the main looper, because dialogs must be shown
 * on the UI thread.
 */
package unnamed;

import android.app.AlertDialog;

class TimeLimitNotifier implements Runnable
{
	private ArpaDetector detector;
	
	TimeLimitNotifier(ArpaDetector detector)
	{
		this.detector = detector;
	}
	@Override
    public void run() 
	{
		new AlertDialog.Builder(detector.context).setTitle("Error").setMessage("Unlicensed applications can only run for 30 seconds").setNeutralButton("Ok", new TimeLimitDismissListener(this)).show();
    }
}
