/*
 * Button handler for the time-limit dialog; a click does nothing beyond closing it.
 */
package unnamed;

import android.content.DialogInterface;

class TimeLimitDismissListener implements DialogInterface.OnClickListener
{
	TimeLimitDismissListener(TimeLimitNotifier notifier) {}

	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
