/*
 * Runs the whole app once as a user would see it and prints each step instead of asserting. It
 * reports GL ES 2.0, launches MainActivity and starts the player from the intent MainActivity
 * asked for. It then creates the camera surface and feeds three grey frames, each followed by a
 * draw. Finally it leaves the player by back or by pause and hands the result to MainActivity,
 * printing whether MainActivity relaunches the player or finishes. Dialogs are printed as they
 * appear, each only once.
 */
package net.prilebex.arpaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import net.prilebex.libarpanftandroid.ArpaActivity;
import net.prilebex.libarpanftandroid.CamTexRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import unnamed.CameraPreview;

/**
 * The README's start, not a test: runs the app from MainActivity with Robolectric as the host,
 * does Android's part (Host) and prints what a person would see. Run only by the README's start
 * command (-Dtest=PlayerStart); -Dplayer.pause=true leaves the player by pausing it instead of
 * pressing back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    /**
     * Remembers dialogs already printed, because getShownDialogs returns every dialog shown so far
     * and printDialogs is called more than once.
     */
    private final Set<Dialog> printed = new HashSet<>();

    private void printDialogs() {
        // Idling first lets dialogs posted to the main thread appear before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && printed.add(dialog))
                System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle()
                        + " - " + shadowOf((AlertDialog) dialog).getMessage());
    }

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads the player.pause system property and is false when it is unset
        // or not "true".
        boolean pause = Boolean.getBoolean("player.pause");
        // Registered before MainActivity is built, so every activity in this run, the player
        // included, sees OpenGL ES 2.0.
        Host.reportGlEs2();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        Bundle extras = request.intent.getExtras();
        System.out.println("MainActivity launched " + request.intent.getComponent().getClassName()
                + " with " + extras.getInt("numObjects") + " objects, textures "
                + extras.getSerializable("textures") + ", licence " + extras.getString("inLicense"));

        // Built directly rather than through Host.startPlayer, which would register the GL ES
        // callback a second time.
        ActivityController<ArpaActivity> player = Robolectric.buildActivity(ArpaActivity.class, request.intent).setup();
        ArpaActivity activity = player.get();
        printDialogs();
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            System.out.println("Player layer " + i + ": " + content.getChildAt(i).getClass().getName());

        CameraPreview preview = Host.preview(activity);
        // Creating the surface runs training, so dialogs are checked again afterwards.
        Host.createSurface(preview);
        printDialogs();
        Camera camera = Host.camera(preview);
        Camera.Size size = camera.getParameters().getPreviewSize();
        System.out.println("Camera preview " + size.width + "x" + size.height + ", previewing "
                + shadowOf(camera).isPreviewing());

        CamTexRenderer renderer = ReflectionHelpers.getField(activity, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, content.getWidth(), content.getHeight());
        // A grey NV21 frame sized from the camera's preview: width*height luma bytes plus half as
        // many again for chroma, so 640x480 gives 460800.
        byte[] grey = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(grey, (byte) 128);
        for (int frame = 1; frame <= 3; frame++) {
            // deliverFrame waits for the converter before and after, so each draw follows a
            // finished analysis.
            Host.deliverFrame(preview, grey);
            renderer.onDrawFrame(null);
            System.out.println("Frame " + frame + " analysed and drawn");
        }

        if (pause) {
            System.out.println("Pausing the player");
        } else {
            System.out.println("Pressing back on the player");
            activity.onBackPressed();
        }
        // Pause finishes the player. After back its result is RESULT_CANCELED; with pause alone it
        // is RESULT_OK.
        player.pause();
        // The surface is destroyed between pause and stop, which releases the camera.
        Host.destroySurface(preview);
        player.stop().destroy();
        ShadowActivity shadowPlayer = shadowOf(activity);
        System.out.println("Player finished with "
                + (shadowPlayer.getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
        // The player's code and intent go back on MainActivity's original request: OK makes it
        // relaunch the player, canceled makes it finish.
        shadowOf(main.get()).receiveResult(request.intent, shadowPlayer.getResultCode(), shadowPlayer.getResultIntent());
        if (shadowOf(main.get()).getNextStartedActivityForResult() != null)
            System.out.println("MainActivity launched the player again");
        if (main.get().isFinishing())
            System.out.println("MainActivity finished");
    }
}
