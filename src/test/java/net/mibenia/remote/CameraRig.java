package net.mibenia.remote;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers that play the device's part: a camera, its permission, a ready surface, time. */
final class CameraRig {
    private CameraRig() { }

    /** One back camera (sensor at 90°) offering 640×480 previews, with the permission granted. */
    static Camera.Parameters backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera probe = Camera.open(0);
        Camera.Parameters parameters = probe.getParameters();
        shadowOf(parameters).addSupportedPreviewSize(640, 480);
        probe.release();
        return parameters;
    }

    /** Makes the activity's TextureView available, as the window system would. */
    static void surfaceReady(Activity activity) {
        TextureView preview = find(activity.getWindow().getDecorView());
        preview.setSurfaceTexture(new SurfaceTexture(0));
        ((TextureView.SurfaceTextureListener) activity).onSurfaceTextureAvailable(preview.getSurfaceTexture(), 640, 480);
    }

    static Camera camera(Activity activity) { return ReflectionHelpers.getField(activity, "camera"); }

    /** Delivers one grey NV21 frame of 640×480 to the activity's open camera. */
    static void frame(Activity activity) {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        shadowOf(camera(activity)).invokePreviewCallback(nv21);
    }

    /** Runs the main looper while background work posts back, until the condition holds or 5 s pass. */
    static boolean settle(BooleanSupplier until) throws InterruptedException {
        for (int i = 0; i < 500 && !until.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return until.getAsBoolean();
    }

    private static TextureView find(View view) {
        if (view instanceof TextureView) return (TextureView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextureView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
