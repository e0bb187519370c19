/*
 * Runs the camera screen through one whole session with a connected watch: a picture by tap, a
 * picture by a key frame from the watch, and a stop and restart that must attach the preview to
 * the new surface. It then taps with storage unmounted and closes the camera with a second key.
 * Pictures are counted as files in DCIM/Camera on external storage. Each screen wait starts from a
 * frame count taken just before the step, so a screen sent earlier cannot satisfy it.
 */
package com.zendatro.trakdotwatch18;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zendatro.trakdotwatch18.activity.CameraActivity17;
import com.zendatro.trakdotwatch18.core.Protocol;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The remote camera: preview, pictures by tap and by the watch's key, the watch's camera screen. */
public class CameraTest extends AppCase {

    private static int pictures(File folder) {
        // listFiles returns null for a folder that does not exist, which counts as zero pictures.
        File[] files = folder.listFiles();
        return files == null ? 0 : files.length;
    }

    @Test
    public void picturesByTapAndByTheWatchAndBackOnTheWatch() throws Exception {
        // Registers one camera with the shadow so the activity has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photos = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // Creates DCIM only; the Camera folder below it is not created here.
        photos.getParentFile().mkdirs();
        connect();
        openTab("setting");
        activity.findViewById(R.id.setting_camera).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The screen wait below ignores every frame before this count.
        int before = watch.frames().size();
        controller.pause().stop();
        ActivityController<CameraActivity17> camera = Robolectric.buildActivity(CameraActivity17.class, open).setup();
        waitForScreen(before, Protocol.EVENT_CAMERA_EXTRA);

        SurfaceView view = camera.get().findViewById(R.id.camera_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Robolectric makes no surface of its own, so each callback is told that one was created
        // at 480 x 640.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 640);
        }
        // A down and then an up 10 ms later at the same point make the tap.
        camera.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        camera.get().onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        Phone.waitFor("the tapped picture", () -> pictures(photos) == 1);

        Phone.pass(900);
        // After key data 2, the test expects a second picture file.
        watchSends(Protocol.MSG_KEY, 2);
        Phone.waitFor("the watch's picture", () -> pictures(photos) == 2);

        int shown = watch.frames().size();
        camera.pause().stop();
        // The surface goes away while stopped and is made again after restart.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        Phone.pass(900);
        camera.restart().resume();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 640);
        }
        // mCamera is private, so reflection reads the Camera now open to check its preview
        // display.
        java.lang.reflect.Field opened = CameraActivity17.class.getDeclaredField("mCamera");
        opened.setAccessible(true);
        assertSame("preview display on the surface made again", holder,
                shadowOf((Camera) opened.get(camera.get())).getPreviewDisplay());
        waitForScreen(shown, Protocol.EVENT_CAMERA_EXTRA);

        // With storage unmounted, a tap must bring up the storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        camera.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        camera.get().onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        Phone.waitFor("the storage notice", () -> "No storage card".equals(ShadowToast.getTextOfLatestToast()));

        shown = watch.frames().size();
        Phone.pass(900);
        // After key data 4, the camera activity must finish and the watch must receive the main
        // style screen.
        watchSends(Protocol.MSG_KEY, 4);
        Phone.waitFor("the camera closing", () -> camera.get().isFinishing());
        waitForScreen(shown, Protocol.EVENT_MAIN_STYLE);
        // The first file's name must be IMG_, 8 digits, an underscore, 6 digits, then .jpg.
        assertTrue(photos.listFiles()[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
    }
}
