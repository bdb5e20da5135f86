/*
 * Exercises training, frame detection, the trial time limit and rendering under Robolectric. Tests
 * that need detection first call Host.unlock, which marks the detector licensed with a chosen
 * licence result and feeds it every object's training image and t file. Creating the camera
 * surface then trains the detector and starts the preview. Frames reach CameraPreview and are
 * analysed on its converter thread, so tests wait for that thread through Host before reading
 * results. The preview shares its result arrays with the renderer by reference.
 */
package net.prilebex.arpaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import net.prilebex.libarpanftandroid.ArpaActivity;
import net.prilebex.libarpanftandroid.CamTexRenderer;
import net.prilebex.libarpanftandroid.Texture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import unnamed.ArpaDetector;
import unnamed.CameraPreview;

/**
 * Training, detection, the time limit and rendering. Training and detection sit behind the
 * licence, which the engine stand-in refuses: each such test begins past the check (Host.unlock).
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionJobsTest {
    /**
     * Training copies object i's files into the numbered subfolder i of this folder.
     */
    private final File temp = new File(Environment.getExternalStorageDirectory(), "tmprpa");

    @Test
    public void trainingCopiesEachObjectsFilesAndTrainsAtThePreviewSize() throws Exception {
        ActivityController<ArpaActivity> player = Host.startPlayer(Host.playerIntent());
        CameraPreview preview = Host.preview(player.get());
        ArpaDetector detector = Host.unlock(player.get(), 1);
        // Object i's image must land byte for byte as tmprpa/i/test.bmp, and its t file as
        // tmprpa/i/testt.
        for (int i = 0; i < 5; i++) {
            try (InputStream in = Host.open(player.get().getIntent().getStringArrayListExtra("inImages").get(i))) {
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(temp, i + "/test.bmp").toPath()));
            }
            assertTrue(new File(temp, i + "/testt").exists());
        }
        // Training runs when the surface is created, not at unlock; only after this are trainingOk
        // set and the preview started.
        Host.createSurface(preview);
        assertTrue(ArpaDetector.trainingOk);
        assertTrue(shadowOf(Host.camera(preview)).isPreviewing());
        // The renderer's projection matrix must equal the detector's matrix exactly (zero
        // tolerance).
        assertArrayEquals(detector.getMatrix(),
                ReflectionHelpers.getField(ReflectionHelpers.getField(player.get(), "renderer"), "projectionMatrix"), 0f);
    }

    @Test
    public void unreadableTrainingImageShowsTheErrorWhoseOkCleansUpAndFinishes() throws Exception {
        ActivityController<ArpaActivity> player = Host.startPlayer(Host.playerIntent());
        CameraPreview preview = Host.preview(player.get());
        Host.unlock(player.get(), 1);
        // Object 2's copied image is overwritten after unlock but before the surface exists, so
        // training reads a file that is not an image.
        Files.write(new File(temp, "2/test.bmp").toPath(), "not an image".getBytes());
        Host.createSurface(preview);
        assertFalse(ArpaDetector.trainingOk);
        // Failed training leaves the camera not previewing and shows the error. OK on the neutral
        // button must delete tmprpa and finish the player.
        assertFalse(shadowOf(Host.camera(preview)).isPreviewing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Some training files are wrong. You must review them.", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(temp.exists());
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void frameOfOneTargetMarksThatObjectAloneAndReachesTheRenderer() throws Exception {
        ActivityController<ArpaActivity> player = Host.startPlayer(Host.playerIntent());
        CameraPreview preview = Host.preview(player.get());
        Host.unlock(player.get(), 1);
        Host.createSurface(preview);
        // The frame goes straight to onPreviewFrame rather than through deliverFrame, so only the
        // awaitConverter call that follows waits for its analysis.
        preview.onPreviewFrame(Host.frameOf(R.raw.arpatarget4), Host.camera(preview));
        Host.awaitConverter(preview);

        int[] ids = ReflectionHelpers.getField(preview, "resultIds");
        float[][] matrices = ReflectionHelpers.getField(preview, "matrices");
        // resultIds is indexed by object, so {0,0,0,1,0} marks only the fourth object, the one
        // trained from arpatarget4.
        assertArrayEquals(new int[] {0, 0, 0, 1, 0}, ids);
        // As in Host.identity, index 14 holds the distance along z; a negative value puts the
        // object ahead. Index 15 is 1 for the found object and stays 0 for object 0.
        assertEquals(1f, matrices[3][15], 0f);
        assertTrue(matrices[3][14] < 0);
        assertEquals(0f, matrices[0][15], 0f);
        CamTexRenderer renderer = ReflectionHelpers.getField(player.get(), "renderer");
        // The renderer holds the very arrays the preview writes, so each analysed frame changes
        // what is drawn without a copy.
        assertSame(ids, ReflectionHelpers.getField(renderer, "objectVisibility"));
        assertSame(matrices, ReflectionHelpers.getField(renderer, "objectMatrices"));
        assertTrue((boolean) ReflectionHelpers.getField(renderer, "hasObjects"));

        // A uniform frame of the same NV21 size, 640*480*3/2 = 460800 bytes. After its analysis,
        // every flag in that same ids array must be back to 0.
        byte[] plainWall = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(plainWall, (byte) 90);
        Host.deliverFrame(preview, plainWall);
        assertArrayEquals(new int[5], ids);
    }

    @Test
    public void afterThirtySecondsOfTrialDetectionStopsAndTheLimitShows() throws Exception {
        ArpaActivity player = Host.startPlayer(Host.playerIntent()).get();
        CameraPreview preview = Host.preview(player);
        // unlock sets licence result 0 here; the test pairs this value with the trial limit.
        ArpaDetector detector = Host.unlock(player, 0);
        Host.createSurface(preview);
        // Moves startTime 31 s into the past, so the next analysed frame falls past the 30-second
        // limit.
        ReflectionHelpers.setField(detector, "startTime", System.nanoTime() - 31_000_000_000L);
        Host.deliverFrame(preview, Host.frameOf(R.raw.arpatarget1));
        // The looper is idled so any dialog posted during analysis is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unlicensed applications can only run for 30 seconds",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Past the limit, detect must return false and getMatrix must be null, even for a target
        // frame.
        assertFalse(detector.detect(Host.frameOf(R.raw.arpatarget1), new float[5][16], new int[5]));
        assertNull(detector.getMatrix());
    }

    @Test
    public void texturesLoadAsRgbaAndAPostedFrameIsDrawnOnce() throws Exception {
        // The asset must load 64 pixels wide as RGBA bytes, with its first pixel 255, 140, 0, 255.
        // A missing asset must give null rather than throw.
        Texture texture = Texture.load("TexturaPiramide.png", RuntimeEnvironment.getApplication().getAssets());
        assertEquals(64, texture.mWidth);
        assertArrayEquals(new byte[] {(byte) 255, (byte) 140, 0, (byte) 255},
                java.util.Arrays.copyOf(texture.getData(), 4));
        assertNull(Texture.load("missing.png", RuntimeEnvironment.getApplication().getAssets()));

        ActivityController<ArpaActivity> player = Host.startPlayer(Host.playerIntent());
        Host.createSurface(Host.preview(player.get()));
        CamTexRenderer renderer = ReflectionHelpers.getField(player.get(), "renderer");
        // The GL callbacks are called by hand with null GL arguments.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        // Drawing prints a line per drawn object, so System.out is captured. It is restored in
        // finally so a failure doesn't leave later output going into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream drawn = new ByteArrayOutputStream();
        System.setOut(new PrintStream(drawn, true));
        try {
            // Only object 1 is visible, placed 4 units ahead; hidden objects' slots may be empty
            // arrays.
            renderer.updateObjects(true, new float[][] {{}, Host.identity(-4), {}, {}, {}}, new int[] {0, 1, 0, 0, 0});
            renderer.onDrawFrame(null);
            renderer.onDrawFrame(null);
            // updateObjects(false, ...) clears the objects. The single captured line shows the
            // posted objects are drawn on the first frame only: not on the second, and not after
            // the clear.
            renderer.updateObjects(false, null, null);
            renderer.onDrawFrame(null);
        } finally {
            System.setOut(out);
        }
        String[] lines = drawn.toString().trim().split("\n");
        assertEquals(1, lines.length);
        // The printed line names the object index and its vertex count.
        assertTrue(lines[0], lines[0].startsWith("ObjectRenderer: object 1, 18 vertices"));

        // A bitmap set after the surface exists, a draw, and two surface creations in a row must
        // run without throwing; nothing else is asserted.
        renderer.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)); // set late, then a new surface
        renderer.updateObjects(false, null, null);
        renderer.onDrawFrame(null);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceCreated(null, null);
    }
}
