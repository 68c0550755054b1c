/*
 * Exercises ScanActivity from MainActivity's scan button through to the loaded pairing URL, and
 * checks the message shown when camera permission is denied. The first test starts the scanner
 * from the intent MainActivity asked for, feeds it frames through CameraRig, then hands the
 * scanner's result back to MainActivity.
 */
package net.mibenia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    @Test
    public void aScannedPairingLinkConnectsAndOtherCodesAreIgnored() throws Exception {
        CameraRig.backCamera();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.scan_qr).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // MainActivity starts the scanner for a result with request code 33, the same code the
        // second test passes to onRequestPermissionsResult.
        assertEquals(33, scan.requestCode);
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
        CameraRig.surfaceReady(scanner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        CameraRig.frame(scanner, "https://example.com/");
        // Wall-clock time passes here as well as looper time; after it the scanner is still open,
        // so a non-pairing code does not end the scan.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scanner.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        CameraRig.frame(scanner, MainActivityTest.LINK);
        assertTrue(CameraRig.settle(scanner::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Handing the scanner's result intent back to MainActivity makes it load the URL built
        // from the link's host, port and code.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("http://10.1.2.3:8765/#code=A1B2C3D4E5",
                shadowOf(CameraRig.find(main, WebView.class, null)).getLastLoadedUrl());
    }

    @Test
    public void aRefusedCameraPermissionIsExplained() {
        ScanActivity scanner = Robolectric.setupActivity(ScanActivity.class);
        scanner.onRequestPermissionsResult(33, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permite el acceso a la cámara para escanear.", CameraRig.find(scanner, TextView.class, null).getText().toString());
    }
}
