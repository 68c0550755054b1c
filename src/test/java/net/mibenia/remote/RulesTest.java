/*
 * Checks rules directly, with no activity: SrtCameraHealth's bitrate, keyframe and reconnect
 * answers fed one sample per simulated second, CameraGeometry's rotation and preview matrix,
 * ThunderQrReader on rendered QR codes, and which stream specs ThunderVideoSender's constructor
 * accepts. The values are picked so each assertion pins one step of a rule.
 */
package net.mibenia.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pedro.common.ConnectChecker;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void healthCutsTheBitrateAtOnceAndRaisesItAfterThreeCleanSamples() {
        SrtCameraHealth health = new SrtCameraHealth(0);
        // Traced: 2,000,000 becomes 1,500,000 and 1,000,000 becomes 750,000, both three quarters;
        // 600,000 becomes 550,000. From 2,900,000 the rate holds for two samples with the last
        // counters unchanged at 1 and 5, then reaches 3,000,000, the last argument.
        assertEquals(1_500_000, health.sample(1000, true, true, true, 0, 0, 2_000_000, 3_000_000).getBitrate());
        assertEquals(550_000, health.sample(2000, true, true, false, 1, 0, 600_000, 3_000_000).getBitrate());
        assertEquals(1_000_000, health.sample(3000, true, true, false, 1, 2, 1_000_000, 3_000_000).getBitrate());
        assertEquals(750_000, health.sample(4000, true, true, false, 1, 5, 1_000_000, 3_000_000).getBitrate());
        assertEquals(2_900_000, health.sample(5000, true, true, false, 1, 5, 2_900_000, 3_000_000).getBitrate());
        assertEquals(2_900_000, health.sample(6000, true, true, false, 1, 5, 2_900_000, 3_000_000).getBitrate());
        assertEquals(3_000_000, health.sample(7000, true, true, false, 1, 5, 2_900_000, 3_000_000).getBitrate());
        // With both leading flags false, the sample keeps the given 2,000,000 and carries false
        // twice, compared through Sample's equality.
        SrtCameraHealth.Sample offline = health.sample(8000, false, false, true, 9, 9, 2_000_000, 3_000_000);
        assertEquals(new SrtCameraHealth.Sample(2_000_000, false, false), offline);
    }

    @Test
    public void healthAsksForKeyframesAtMostEvery2500MsAndReconnectsAfterSevenSilentSamples() {
        SrtCameraHealth health = new SrtCameraHealth(0);
        // With the first flag false from t=1000, a keyframe is asked for at 3000 and not again at
        // 4000; reconnect turns true at 7000, the seventh such sample, and is false again once
        // that flag is true.
        assertFalse(health.sample(1000, false, true, false, 0, 0, 1_000_000, 3_000_000).getKeyframe());
        assertFalse(health.sample(2000, false, true, false, 0, 0, 1_000_000, 3_000_000).getKeyframe());
        assertTrue(health.sample(3000, false, true, false, 0, 0, 1_000_000, 3_000_000).getKeyframe());
        assertFalse(health.sample(4000, false, true, false, 0, 0, 1_000_000, 3_000_000).getKeyframe());
        assertFalse(health.sample(5000, false, true, false, 0, 0, 1_000_000, 3_000_000).getReconnect());
        assertFalse(health.sample(6000, false, true, false, 0, 0, 1_000_000, 3_000_000).getReconnect());
        assertTrue(health.sample(7000, false, true, false, 0, 0, 1_000_000, 3_000_000).getReconnect());
        assertFalse(health.sample(8000, true, true, false, 0, 0, 1_000_000, 3_000_000).getReconnect());
        // For a health built at time 0, controlTimedOut flips between 25,999 and 26,000 ms.
        assertFalse(health.controlTimedOut(25_999));
        assertTrue(health.controlTimedOut(26_000));
    }

    @Test
    public void rotationFollowsTheSensorAndDisplayAndThePreviewFitsTheView() {
        // Arguments (90, 270, false) give 180, (270, 90, true) give 0, and (90, 0, false) give 90.
        assertEquals(180, CameraGeometry.streamRotation(90, 270, false));
        assertEquals(0, CameraGeometry.streamRotation(270, 90, true));
        assertEquals(90, CameraGeometry.streamRotation(90, 0, false));
        // A 1280×720 buffer turned by 90 is 720 wide and 1280 tall; fitted into a 1000×1000 view
        // its width is 720·1000/1280 = 562.5, centred from 218.75 to 781.25.
        Matrix upright = CameraGeometry.INSTANCE.textureTransform(1000, 1000, 1280, 720, 90, 0, false);
        float[] corners = {0, 0, 1000, 1000};
        upright.mapPoints(corners);
        assertArrayEquals(new float[] {218.75f, 0, 781.25f, 1000}, corners, 0.01f);
        // With the next rotation argument 90 instead of 0, the top-left corner lands at (0,
        // 781.25).
        Matrix turned = CameraGeometry.INSTANCE.textureTransform(1000, 1000, 1280, 720, 90, 90, false);
        float[] corner = {0, 0};
        turned.mapPoints(corner);
        assertArrayEquals(new float[] {0, 781.25f}, corner, 0.01f);
    }

    @Test
    public void theQrReaderReturnsOnlyPairingLinks() throws Exception {
        // A non-pairing link, an all-zero image and a 200×201 size that does not match the
        // 40,000-byte buffer all give null.
        assertEquals(MainActivityTest.LINK, ThunderQrReader.scan(qr(MainActivityTest.LINK), 200, 200));
        assertNull(ThunderQrReader.scan(qr("https://example.com/"), 200, 200));
        assertNull(ThunderQrReader.scan(new byte[200 * 200], 200, 200));
        assertNull(ThunderQrReader.scan(qr(MainActivityTest.LINK), 200, 201));
    }

    private static byte[] qr(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] luminance = new byte[200 * 200];
        // Index i is column i % 200 and row i / 200; dark modules become 0 and light ones 255, one
        // luminance byte per pixel.
        for (int i = 0; i < luminance.length; i++) luminance[i] = (byte) (code.get(i % 200, i / 200) ? 0 : 255);
        return luminance;
    }

    @Test
    public void theSenderTakesOnlyAnEndpointOnThePairedHost() throws Exception {
        ConnectChecker quiet = new ConnectChecker() {
            public void onConnectionSuccess() { }
            public void onConnectionFailed(String reason) { }
            public void onDisconnect() { }
            public void onAuthError() { }
        };
        new ThunderVideoSender(new JSONObject("{\"protocol\":\"srt\",\"endpoint\":\"srt://10.1.2.3:9000\",\"passphrase\":\"p\"}"), "10.1.2.3", quiet, 120);
        new ThunderVideoSender(new JSONObject("{\"protocol\":\"rtsp\",\"endpoint\":\"rtsp://10.1.2.3:8554/cam\",\"user\":\"u\",\"password\":\"p\"}"), "10.1.2.3", quiet, 120);
        // Refused: an SRT spec on another host, an SRT spec whose endpoint scheme is rtsp, and the
        // rtmp protocol.
        for (String refused : new String[] {
                "{\"protocol\":\"srt\",\"endpoint\":\"srt://10.9.9.9:9000\",\"passphrase\":\"p\"}",
                "{\"protocol\":\"srt\",\"endpoint\":\"rtsp://10.1.2.3:9000\",\"passphrase\":\"p\"}",
                "{\"protocol\":\"rtmp\",\"endpoint\":\"rtmp://10.1.2.3:1935\"}"})
            assertThrows(IllegalArgumentException.class, () -> new ThunderVideoSender(new JSONObject(refused), "10.1.2.3", quiet, 120));
    }
}
