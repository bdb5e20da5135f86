package net.prilebex.arpaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import net.prilebex.libarpanftandroid.ArpaActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import unnamed.ArpaDetector;
import unnamed.CameraPreview;

/**
 * What Android and a phone do for the app, shared by the start (PlayerStart) and the tests: an
 * OpenGL ES 2.0 device, the intent MainActivity builds, the camera view's surface and frames.
 */
final class Host {
    private Host() {}

    /** Reports OpenGL ES 2.0 to every activity before its onCreate, as a phone does. */
    static void reportGlEs2() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPreCreated(Activity activity, Bundle state) {
                ConfigurationInfo info = new ConfigurationInfo();
                info.reqGlEsVersion = 0x20000;
                shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                        .setDeviceConfigurationInfo(info);
            }
            @Override public void onActivityCreated(Activity a, Bundle s) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    /** The intent with which MainActivity, launched, asks for the player. */
    static Intent playerIntent() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    static ActivityController<ArpaActivity> startPlayer(Intent intent) {
        reportGlEs2();
        return Robolectric.buildActivity(ArpaActivity.class, intent).setup();
    }

    static CameraPreview preview(Activity player) {
        return (CameraPreview) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ShadowSurfaceView.FakeSurfaceHolder holder(CameraPreview preview) {
        return shadowOf((SurfaceView) preview).getFakeSurfaceHolder();
    }

    /** Creates the camera view's surface, as Android does when the view appears. */
    static void createSurface(CameraPreview preview) {
        for (SurfaceHolder.Callback callback : holder(preview).getCallbacks())
            callback.surfaceCreated(holder(preview));
    }

    static void destroySurface(CameraPreview preview) {
        for (SurfaceHolder.Callback callback : holder(preview).getCallbacks())
            callback.surfaceDestroyed(holder(preview));
    }

    static Camera camera(CameraPreview preview) {
        return ReflectionHelpers.getField(preview, "camera");
    }

    /** Waits until the camera view's analysis thread has no frame pending and waits for one. */
    static void awaitConverter(CameraPreview preview) throws InterruptedException {
        Thread converter = ReflectionHelpers.getField(preview, "converter");
        for (int i = 0; i < 1000; i++) {
            boolean pending = ReflectionHelpers.getField(converter, "pending");
            if (!pending && converter.getState() == Thread.State.WAITING)
                return;
            Thread.sleep(10);
        }
        throw new IllegalStateException("the analysis thread did not finish");
    }

    /** Delivers a camera frame and waits until it has been analysed. */
    static void deliverFrame(CameraPreview preview, byte[] frame) throws InterruptedException {
        awaitConverter(preview);
        shadowOf(camera(preview)).invokePreviewCallback(frame);
        awaitConverter(preview);
    }

    /**
     * Begins behind the licence, which the engine stand-in always refuses: sets the detector's
     * licence state, then hands it the player's training files as CameraPreview's constructor does.
     */
    static ArpaDetector unlock(Activity player, int licenseResult) throws IOException {
        Intent intent = player.getIntent();
        ArpaDetector detector = ReflectionHelpers.getField(preview(player), "detector");
        ReflectionHelpers.setField(detector, "licensed", true);
        ReflectionHelpers.setField(detector, "licenseResult", licenseResult);
        ArrayList<String> images = intent.getStringArrayListExtra("inImages");
        ArrayList<String> ts = intent.getStringArrayListExtra("inTs");
        for (int i = 0; i < images.size(); i++)
            detector.addTrainingImage(i, open(images.get(i)), open(ts.get(i)));
        return detector;
    }

    static InputStream open(String uri) throws IOException {
        return RuntimeEnvironment.getApplication().getContentResolver().openInputStream(android.net.Uri.parse(uri));
    }

    /** A 640x480 NV21 camera frame that shows a training target (a raw BMP) filling the view. */
    static byte[] frameOf(int targetId) throws IOException {
        byte[] bmp;
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(targetId)) {
            bmp = in.readAllBytes();
        }
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(bmp).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int offset = b.getInt(10), w = b.getInt(18), h = b.getInt(22), row = (w * 3 + 3) / 4 * 4;
        byte[] frame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++) {
                int p = offset + (h - 1 - y * h / 480) * row + x * w / 640 * 3;
                frame[y * 640 + x] = (byte) (0.114 * (bmp[p] & 255) + 0.587 * (bmp[p + 1] & 255) + 0.299 * (bmp[p + 2] & 255));
            }
        return frame;
    }

    /** A model-view matrix that places an object straight ahead, distance units away. */
    static float[] identity(float distance) {
        return new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, distance, 1};
    }
}
