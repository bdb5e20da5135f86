/*
 * Handles OK on the bad-training-files dialog: it deletes the detector's temporary files through
 * pause, then finishes the hosting activity.
 */
package unnamed;

import android.content.DialogInterface;

import net.prilebex.libarpanftandroid.ArpaActivity;

class PreviewExitListener implements DialogInterface.OnClickListener
{
	private CameraPreview cameraView;
	
	PreviewExitListener(CameraPreview cameraView)
	{
		
		this.cameraView = cameraView;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		cameraView.pause();
		ArpaActivity context = (ArpaActivity)cameraView.getContext();
		context.finish();
    }
}
