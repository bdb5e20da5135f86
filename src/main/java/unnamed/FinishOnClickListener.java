package unnamed;

import android.content.DialogInterface;

import net.prilebex.libarpanftandroid.ArpaActivity;

/**
 * Finishes the activity when the dialog button is clicked.
 */
public class FinishOnClickListener implements DialogInterface.OnClickListener
{
	private ArpaActivity activity;
	
	/**
	 * Keeps the activity so that the dialog button can finish it when clicked.
	 */
	public FinishOnClickListener(ArpaActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.finish();
	}
}
