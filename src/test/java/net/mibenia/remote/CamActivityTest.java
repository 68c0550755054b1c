package net.mibenia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegYuvImage.class)
public class CamActivityTest {
    private FakePc pc;
    private CamActivity activity;

    @Before public void startPc() throws Exception { pc = new FakePc(); }
    @After public void stopPc() { pc.close(); }

    private void open(String token) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CamActivity.class).putExtra("origin", pc.origin())
                .putExtra("token", token).putExtra("english", true);
        activity = Robolectric.buildActivity(CamActivity.class, intent).setup().get();
    }

    private Button button(String text) { return CameraRig.find(activity, Button.class, text); }
    private String status() { return CameraRig.find(activity, CamConsole.class, null).getStatus().getText().toString(); }
    private void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Opens the camera screen with a camera and sends one frame, whose reply the status shows. */
    private void sending() throws Exception {
        CameraRig.backCamera();
        open(MainActivityTest.TOKEN);
        CameraRig.surfaceReady(activity);
        button("Send camera").performClick();
        idle(100);
        CameraRig.frame(activity);
        assertTrue(CameraRig.settle(() -> pc.count("POST /cam/frame") == 1 && button("Stop sending") != null
                && !((java.util.concurrent.atomic.AtomicBoolean) org.robolectric.util.ReflectionHelpers.getField(activity, "inFlight")).get()));
    }

    @Test
    public void sendsJpegFramesWithTheRotationAndEndsOnStop() throws Exception {
        pc.reply("POST /cam/frame", 200, "{\"air\":true,\"recording\":true}");
        sending();
        FakePc.Request frame = pc.last("POST /cam/frame");
        assertEquals(0xFF, frame.body[0] & 0xFF);
        assertEquals(0xD8, frame.body[1] & 0xFF);
        assertEquals("90", frame.rotation);
        assertEquals("Bearer " + MainActivityTest.TOKEN, frame.authorization);
        assertTrue(CameraRig.settle(() -> status().startsWith("ON AIR · ● REC · 640×480")));
        button("Stop sending").performClick();
        assertTrue(CameraRig.settle(() -> pc.count("POST /cam/end") == 1));
        idle(100);
        CameraRig.frame(activity);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pc.count("POST /cam/frame"));
    }

    @Test
    public void aBadTokenEndsTheScreenAndARefusedFrameShowsWhy() throws Exception {
        open("0123");
        assertTrue(activity.isFinishing());
        pc.reply("POST /cam/frame", 409, "{\"error\":\"Camera disabled\"}");
        sending();
        assertTrue(CameraRig.settle(() -> status().equals("Signal interrupted: Camera disabled")));
    }

    @Test
    public void videoLoopFollowsThePcStates() throws Exception {
        sending();
        Button loop = button("● Video Loop");
        pc.reply("POST /cam/loop", 200, "{\"state\":\"preparing\"}");
        loop.performClick();
        assertTrue(CameraRig.settle(() -> loop.getText().toString().equals("Cancel preparation")));
        assertTrue(new String(pc.last("POST /cam/loop").body).contains("\"operation\":\"start\""));
        pc.reply("GET /cam/loop", 200, "{\"state\":\"recording\",\"seconds\":75}");
        idle(1000);
        assertTrue(CameraRig.settle(() -> loop.getText().toString().equals("■ Save loop · 60 / 60 s")));
        pc.reply("GET /cam/loop", 200, "{\"state\":\"error\",\"detail\":\"Disk full\"}");
        idle(1000);
        assertTrue(CameraRig.settle(() -> "Disk full".equals(ShadowToast.getTextOfLatestToast())));
        pc.reply("GET /cam/loop", 404, "{}");
        idle(1000);
        assertTrue(CameraRig.settle(() -> loop.getText().toString().equals("Video Loop · update PC")));
        assertFalse(loop.isEnabled());
    }

    @Test
    public void consoleToolsReachTheCameraParameters() throws Exception {
        Camera.Parameters parameters = CameraRig.backCamera();
        parameters.set("zoom-supported", "true");
        parameters.set("zoom-ratios", "100,200,400");
        parameters.set("max-zoom", "2");
        shadowOf(parameters).setSupportedFlashModes("off", "torch");
        open(MainActivityTest.TOKEN);
        CameraRig.surfaceReady(activity);
        for (String tool : new String[] {"Show / hide preview", "Send camera", "● Video Loop", "Switch camera", "Return"})
            assertTrue(tool, button(tool) != null);
        assertTrue(CameraRig.find(activity, Spinner.class, null) != null);
        Switch torch = CameraRig.find(activity, Switch.class, "Torch");
        assertEquals(View.VISIBLE, torch.getVisibility());
        torch.performClick();
        CameraRig.find(activity, Switch.class, "Night mode").performClick();
        CameraRig.find(activity, SeekBar.class, null).setProgress(100);
        Camera.Parameters applied = CameraRig.camera(activity).getParameters();
        assertEquals("torch", applied.getFlashMode());
        assertEquals(2, applied.getZoom());
        assertEquals(2, applied.getExposureCompensation());
    }
}
