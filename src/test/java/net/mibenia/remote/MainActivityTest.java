package net.mibenia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test @Config(qualifiers = "en")
    public void startShowsTheConnectionScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Connect to your computer", ((TextView) activity.findViewById(R.id.connection_title)).getText().toString());
        assertEquals("Scan QR code", ((Button) activity.findViewById(R.id.scan_qr)).getText().toString());
    }
}
