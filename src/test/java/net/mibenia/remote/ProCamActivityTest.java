/*
 * Runs ProCamActivity against a FakePc and a loopback UDP socket, with a fake H.264 encoder
 * registered in Robolectric's codec list. Each test scripts the PC's replies, presses buttons
 * found by their label, then reads the status line, the datagrams that reach the receiver and the
 * requests the PC logged. setUp registers the encoder and the back camera before the activity is
 * built with the PC's origin, the shared token and the english and advanced extras.
 */
package net.mibenia.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProCamActivityTest {
    /** What the device's encoder makes of every frame here: one IDR slice. */
    static final byte[] SLICE = {0, 0, 0, 1, 0x65, 7, 7, 7};
    private FakePc pc;
    private DatagramSocket receiver;
    private ProCamActivity activity;

    @Before public void setUp() throws Exception {
        pc = new FakePc();
        receiver = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        // A three-second receive timeout makes a missing datagram fail the test rather than hang
        // it.
        receiver.setSoTimeout(3000);
        // Each input buffer is marked fully read and each output gets SLICE; the buffer size is
        // one 640×480 YUV 4:2:0 frame, 640·480·3/2 = 460800 bytes.
        ShadowMediaCodec.addEncoder("test.avc", new ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, 64, (in, out) -> {
            in.position(in.limit());
            out.put(SLICE);
        }));
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        // The AVC encoder listing offers only the semi-planar YUV 4:2:0 colour format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        CameraRig.backCamera();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProCamActivity.class).putExtra("origin", pc.origin())
                .putExtra("token", MainActivityTest.TOKEN).putExtra("english", true).putExtra("advanced", true);
        activity = Robolectric.buildActivity(ProCamActivity.class, intent).setup().get();
        CameraRig.surfaceReady(activity);
    }

    @After public void tearDown() {
        pc.close();
        receiver.close();
    }

    private String status() { return CameraRig.find(activity, CamConsole.class, null).getStatus().getText().toString(); }
    private Button button(String text) { return CameraRig.find(activity, Button.class, text); }

    /**
     * Receives into a 2048-byte buffer and trims the copy to the datagram's real length so
     * assertArrayEquals compares only what arrived.
     */
    private byte[] datagram() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        receiver.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /** One control request a second: waits until its reply is sampled at this moment. */
    private void nextControl() throws Exception {
        // The private fields health and lastStatus are read by reflection, so renaming either one
        // breaks this helper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Object health = ReflectionHelpers.getField(activity, "health");
        assertTrue(CameraRig.settle(() -> (Long) ReflectionHelpers.getField(health, "lastStatus") == SystemClock.elapsedRealtime()));
    }

    @Test
    public void theSpecStartsTheSenderAndControlRepliesAreApplied() throws Exception {
        // The endpoint is the receiver's own loopback port, so whatever the sender emits can be
        // read back from it.
        pc.reply("POST /cam/stream", 200, "{\"protocol\":\"srt\",\"endpoint\":\"srt://127.0.0.1:" + receiver.getLocalPort() + "\",\"passphrase\":\"secret\"}");
        pc.reply("GET /cam/stream", 200, "{\"receiving\":true,\"air\":true,\"recording\":false}");
        button("Send camera").performClick();
        assertTrue(CameraRig.settle(() -> status().contains("connected")));
        // One datagram arrives before any frame is fed; after one camera frame and a looper drain
        // the next datagram is exactly SLICE.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x13, 0x10}, datagram());
        CameraRig.frame(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(SLICE, datagram());
        // The status starts at 0.9 Mb/s; after three control samples with receiving and air true
        // it reads 1.1 Mb/s and ON AIR, and the last control GET carries rotation 90.
        assertTrue(status().startsWith("Thunder Cam · H.264 · SRT · 640×480 · 0.9 Mb/s"));
        for (int sample = 0; sample < 3; sample++) nextControl();
        assertEquals("90", pc.last("GET /cam/stream").rotation);
        assertEquals("Thunder Cam · H.264 · SRT · 640×480 · 1.1 Mb/s · ON AIR", status());
        button("Stop sending").performClick();
        // Stopping ends the stream with exactly one POST /cam/end.
        assertTrue(CameraRig.settle(() -> pc.count("POST /cam/end") == 1));
    }

    @Test
    public void aRefusedSpecShowsOnTheStatusLineAndNothingIsSent() throws Exception {
        pc.reply("POST /cam/stream", 409, "{\"error\":\"Another camera is live\"}");
        button("Send camera").performClick();
        assertTrue(CameraRig.settle(() -> status().equals("The PC refused the stream: Another camera is live")));
        pc.reply("POST /cam/stream", 200, "{\"protocol\":\"srt\",\"endpoint\":\"srt://10.9.9.9:9000\",\"passphrase\":\"secret\"}");
        button("Send camera").performClick();
        assertTrue(CameraRig.settle(() -> status().equals("The PC refused the stream: endpoint is not the paired PC")));
        // Neither refusal sends an end request, and the Send camera button remains for another
        // try.
        assertEquals(0, pc.count("POST /cam/end"));
        assertTrue(button("Send camera") != null);
    }
}
