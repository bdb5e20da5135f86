/*
 * Drives the app under Robolectric through its visible jobs: the intent MainActivity builds for
 * the player, MainActivity's reply to the player's result, the player's view layers, error
 * dialogs, lifecycle cleanup, the licence dialog and the camera settings. Each test builds its
 * activities through Host, which reports OpenGL ES 2.0 before onCreate and returns the intent
 * MainActivity starts for a result. Tests then read private fields by reflection to check state
 * the views don't show. Files the player writes go to the tmprpa folder on external storage, which
 * several tests check across lifecycle steps.
 */
package net.prilebex.arpaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.graphics.ImageFormat;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import net.prilebex.libarpanftandroid.ArpaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import unnamed.ArpaDetector;
import unnamed.CameraPreview;

/** The app's jobs from MainActivity to the player screen, its lifecycle, licence and camera. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * The player's working folder; tests expect it to hold the copied licence and training files,
     * and expect stop to delete it.
     */
    private final File temp = new File(Environment.getExternalStorageDirectory(), "tmprpa");

    @Test
    public void launchHandsThePlayerTheFiveObjectsAndTheirFiles() throws Exception {
        // playerIntent launches a fresh MainActivity and returns the intent it started for a
        // result.
        Intent intent = Host.playerIntent();
        assertEquals(ArpaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(5, intent.getIntExtra("numObjects", 0));
        // All five objects use the same texture asset.
        assertEquals(Arrays.asList("TexturaPiramide.png", "TexturaPiramide.png", "TexturaPiramide.png",
                "TexturaPiramide.png", "TexturaPiramide.png"), intent.getStringArrayListExtra("textures"));
        ArrayList<String> images = intent.getStringArrayListExtra("inImages");
        ArrayList<String> ts = intent.getStringArrayListExtra("inTs");
        // Index 2 checks that each object's image and its t file come from matching raw resources,
        // here arpatarget3 and arpatarget3t.
        assertEquals("android.resource://net.prilebex.arpaplayer/" + R.raw.arpatarget3, images.get(2));
        assertEquals("android.resource://net.prilebex.arpaplayer/" + R.raw.arpatarget3t, ts.get(2));
        for (String uri : images)
            try (InputStream in = Host.open(uri)) {
                // Each training image is read through the content resolver and must start with
                // 'B', the first byte of a BMP header.
                assertEquals('B', in.read());
            }
        try (InputStream in = Host.open(intent.getStringExtra("inLicense"))) {
            assertTrue(in.readAllBytes().length > 0);
        }
        // The geometry extras are lists of Long, one per object. Distinct values for objects 0 and
        // 1 and a nonzero value for object 4 show that each object gets its own entry.
        ArrayList<Long> vertices = (ArrayList<Long>) intent.getSerializableExtra("vertexPointer");
        ArrayList<Long> texCoords = (ArrayList<Long>) intent.getSerializableExtra("texCoordPointer");
        ArrayList<Integer> counts = (ArrayList<Integer>) intent.getSerializableExtra("numVertex");
        assertEquals(5, vertices.size());
        assertNotEquals(vertices.get(0), vertices.get(1));
        assertNotEquals(0L, (long) texCoords.get(4));
        assertTrue(counts.get(0) > 0);
        assertTrue(intent.getIntExtra("sizeOfVertexDataTextured", 0) > 0);
        // Each transform extra holds one list per object, and each of those lists holds three
        // floats.
        for (String key : new String[] {"translation", "rotation", "scale"}) {
            ArrayList<ArrayList<Float>> transform = (ArrayList<ArrayList<Float>>) intent.getSerializableExtra(key);
            assertEquals(5, transform.size());
            assertEquals(3, transform.get(4).size());
        }
        // The default is true, so the assertion passes only when the extra is explicitly set to
        // false.
        assertFalse(intent.getBooleanExtra("isMultitracking", true));
    }

    @Test
    public void mainActivityRelaunchesOnOkAndFinishesOnCanceled() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same request intent is fed back both times, as if each reply came from that launch.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());
        assertFalse(main.isFinishing());
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        // getNextStartedActivityForResult consumes the entry, and the restart was already consumed
        // at the earlier check. So null here means the canceled reply started nothing new.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(main.isFinishing());
    }

    @Test
    public void playerLayersCameraGlViewAndTheAppLayout() {
        // This player is built without Host.reportGlEs2, so it sees no OpenGL ES 2.0. The test
        // only requires that the whole lifecycle runs without throwing.
        Robolectric.buildActivity(ArpaActivity.class, Host.playerIntent()).setup().pause().stop().destroy(); // no GL ES 2.0
        ArpaActivity player = Host.startPlayer(Host.playerIntent()).get();
        ViewGroup content = player.findViewById(android.R.id.content);
        // With GL ES 2.0 reported, the content view holds three layers in child order: the camera
        // preview first, the GL view over it, and the app's layout last, on top.
        assertEquals(3, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof CameraPreview);
        assertTrue(content.getChildAt(1) instanceof GLSurfaceView);
        assertTrue(content.getChildAt(2) instanceof FrameLayout);
        // The renderer field must be set once setup completes.
        assertNotNull(ReflectionHelpers.getField(player, "renderer"));
    }

    @Test
    public void missingTrainingFileShowsTheErrorWhoseOkFinishes() {
        Intent intent = Host.playerIntent();
        ArrayList<String> images = intent.getStringArrayListExtra("inImages");
        // Object 4's image URI is pointed at an id past the licence resource, which the test
        // expects to resolve to nothing, so opening that training file fails.
        images.set(4, "android.resource://net.prilebex.arpaplayer/" + (R.raw.license + 100));
        intent.putExtra("inImages", images);
        ActivityController<ArpaActivity> player = Host.startPlayer(intent);
        // When a training file can't be opened, the player adds no views and shows the error
        // dialog instead.
        assertEquals(0, ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildCount());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Some training files are wrong. You must review them.", shadowOf(dialog).getMessage());
        // Idling the main looper after the neutral click lets any work the click posted run before
        // isFinishing is read.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.get().isFinishing());
        // The controller is still driven through pause, stop and destroy so the activity's
        // lifecycle ends normally after finishing.
        player.pause().stop().destroy();
    }

    @Test
    public void pauseEndsWithOkBackWithCanceledStopCleansUpDestroyReleases() throws Exception {
        ActivityController<ArpaActivity> paused = Host.startPlayer(Host.playerIntent());
        paused.pause();
        assertTrue(paused.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(paused.get()).getResultCode());

        Intent intent = Host.playerIntent();
        ArrayList<String> textures = intent.getStringArrayListExtra("textures");
        // Object 0's texture names an asset that doesn't exist, so this player runs with a texture
        // that fails to load, and its lifecycle must still complete.
        textures.set(0, "missing.png");
        intent.putExtra("textures", textures);
        ActivityController<ArpaActivity> back = Host.startPlayer(intent);
        CameraPreview preview = Host.preview(back.get());
        back.get().onBackPressed();
        back.pause();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back.get()).getResultCode());
        // The working folder must survive pause and be gone only after stop.
        assertTrue(temp.exists());
        back.stop();
        assertFalse(temp.exists());
        // The analysis thread is captured before destroy so it can be joined afterwards. Destroy
        // must end it within the five-second join and clear both the preview's detector and the
        // activity's renderer.
        Thread converter = ReflectionHelpers.getField(preview, "converter");
        back.destroy();
        converter.join(5000);
        assertFalse(converter.isAlive());
        assertNull(ReflectionHelpers.getField(preview, "detector"));
        assertNull(ReflectionHelpers.getField(back.get(), "renderer"));
    }

    @Test
    public void refusedLicenceShowsTheDialogAndDetectsNothing() throws Exception {
        ActivityController<ArpaActivity> player = Host.startPlayer(Host.playerIntent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Incorrect license", shadowOf(dialog).getTitle());
        // The licence resource must be copied byte for byte to tmprpa/license.
        try (InputStream in = Host.open("android.resource://net.prilebex.arpaplayer/" + R.raw.license)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(temp, "license").toPath()));
        }
        ArpaDetector detector = ReflectionHelpers.getField(Host.preview(player.get()), "detector");
        // These values must come back untouched. With the licence refused, detect returns false,
        // writes no flags, leaves getMatrix null and creates no tmprpa/0 training folder.
        int[] state = {7, 7, 7, 7, 7};
        assertFalse(detector.detect(Host.frameOf(R.raw.arpatarget1), new float[5][16], state));
        assertArrayEquals(new int[] {7, 7, 7, 7, 7}, state);
        assertNull(detector.getMatrix());
        assertFalse(new File(temp, "0").exists());
    }

    @Test
    public void cameraOpensAt640x480Nv21WithContinuousFocusAndIsReleased() {
        // Sets the focus modes and preview sizes the player's camera is expected to report. This
        // camera is released at once because only its parameters matter.
        Camera offered = Camera.open();
        Camera.Parameters parameters = offered.getParameters();
        shadowOf(parameters).setSupportedFocusModes("auto", "continuous-video");
        // initSupportedPreviewSizes starts a fresh list, so only the two sizes added next are
        // offered.
        shadowOf(parameters).initSupportedPreviewSizes();
        shadowOf(parameters).addSupportedPreviewSize(640, 360);
        shadowOf(parameters).addSupportedPreviewSize(640, 480);
        offered.setParameters(parameters);
        offered.release();

        CameraPreview preview = Host.preview(Host.startPlayer(Host.playerIntent()).get());
        Host.createSurface(preview);
        Camera camera = Host.camera(preview);
        Camera.Parameters used = camera.getParameters();
        assertEquals(640, used.getPreviewSize().width);
        assertEquals(480, used.getPreviewSize().height);
        assertEquals(ImageFormat.NV21, used.getPreviewFormat());
        assertEquals("continuous-video", used.getFocusMode());
        assertTrue(shadowOf(camera).isPreviewing());
        // Destroying the surface must also release the camera.
        Host.destroySurface(preview);
        assertTrue(shadowOf(camera).isReleased());

        shadowOf(parameters).initSupportedPreviewSizes(); // no 640x480 offered: the camera's own size
        shadowOf(parameters).addSupportedPreviewSize(800, 600);
        // Second case: the offered list holds only 800x600 and the current size is 320x240. The
        // player must keep the camera's own 320x240 rather than take the offered size, so the
        // height must be 240.
        parameters.setPreviewSize(320, 240);
        offered.setParameters(parameters);
        CameraPreview other = Host.preview(Host.startPlayer(Host.playerIntent()).get());
        Host.createSurface(other);
        assertEquals(240, Host.camera(other).getParameters().getPreviewSize().height);
    }
}
