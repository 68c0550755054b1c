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
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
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
        TextureView preview = find(activity, TextureView.class, null);
        preview.setSurfaceTexture(new SurfaceTexture(0));
        ((TextureView.SurfaceTextureListener) activity).onSurfaceTextureAvailable(preview.getSurfaceTexture(), 640, 480);
    }

    static Camera camera(Activity activity) { return ReflectionHelpers.getField(activity, "camera"); }

    /** Delivers one grey NV21 frame of 640×480 to the activity's open camera. */
    static void frame(Activity activity) { frame(activity, null); }

    /** Delivers one 640×480 NV21 frame, grey or showing a QR code of the given text. */
    static void frame(Activity activity, String qr) {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        if (qr != null) try {
            BitMatrix code = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 400, 400);
            for (int y = 0; y < 480; y++)
                for (int x = 0; x < 640; x++)
                    nv21[y * 640 + x] = (byte) (x >= 120 && x < 520 && y >= 40 && y < 440 && code.get(x - 120, y - 40) ? 0 : 255);
        } catch (Exception failure) { throw new AssertionError(failure); }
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

    /** The first view of that type, or the first button whose text starts so, in the window. */
    static <T extends View> T find(Activity activity, Class<T> type, String text) { return find(activity.getWindow().getDecorView(), type, text); }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || ((android.widget.TextView) view).getText().toString().startsWith(text))) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }
}
