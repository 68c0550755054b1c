/*
 * Drives MainActivity under Robolectric with the English locale and checks the connection flow:
 * address checks for manual entry, pairing links at launch and through new intents, the link watch
 * that hides the panel and saves the computer, retries after load errors, the rule for which
 * origin may load, page commands and the back key. The shadow WebView plays the page: tests read
 * its last loaded URL and answer its last evaluated script through the callback. idle moves the
 * main looper's clock so timed polls and retries run. Every helper needs launch first, which sets
 * controller, activity and web.
 */
package net.mibenia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class MainActivityTest {
    /**
     * ProCamActivityTest reuses it as the token extra; in the camera test below a value of this
     * form starts CamActivity, while "not-a-token" starts nothing.
     */
    static final String TOKEN = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
    static final String LINK = "thunderremote://pair?host=10.1.2.3&port=8765&code=A1B2C3D4E5";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = CameraRig.find(activity, WebView.class, null);
    }

    private String status() { return ((TextView) activity.findViewById(R.id.connection_status)).getText().toString(); }
    /**
     * Two levels above the title is the view whose visibility these tests read as the connection
     * panel being shown or hidden.
     */
    private View panel() { return (View) activity.findViewById(R.id.connection_title).getParent().getParent(); }
    private ShadowWebView page() { return shadowOf(web); }
    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that span,
     * which is how delayed polls and retries fire here.
     */
    private void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private void typeAndConnect(String address) {
        ((EditText) activity.findViewById(R.id.computer_ip)).setText(address);
        activity.findViewById(R.id.connect_ip).performClick();
    }

    /** Answers the page's last script, as the WebView hands back JSON.stringify's value. */
    private void answer(String json) { page().getLastEvaluatedJavascriptCallback().onReceiveValue(org.json.JSONObject.quote(json)); }

    /**
     * A minimal main-frame GET; gesture sets hasGesture, the only field the tests vary.
     */
    private static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Connects to 192.168.1.20 and lets the page report itself linked. */
    private void linked() {
        launch(new Intent());
        // After the page-load callbacks and the connect, 700 ms of idle lets the page be polled,
        // and the reply sets language es, which later gives the Spanish title.
        page().performSuccessfulPageLoadClientCallbacks();
        typeAndConnect("192.168.1.20");
        idle(700);
        answer("{\"linked\":true,\"theme\":\"gray\",\"language\":\"es\",\"stageMenu\":false}");
    }

    @Test
    public void startShowsTheConnectionScreenInThePhonesLanguage() {
        launch(new Intent());
        // The en qualifier in @Config fixes the phone language, so these are the English strings.
        assertEquals("Connect to your computer", ((TextView) activity.findViewById(R.id.connection_title)).getText().toString());
        assertEquals("Scan QR code", ((TextView) activity.findViewById(R.id.scan_qr)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.manual_form).getVisibility());
    }

    @Test
    public void connectByIpLoadsThePcPageAndRefusesOtherAddresses() {
        launch(new Intent());
        typeAndConnect("8.8.8.8");
        assertNull(page().getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.manual_form).getVisibility());
        assertNotNull(((EditText) activity.findViewById(R.id.computer_ip)).getError());
        typeAndConnect("172.32.0.1");
        assertNull(page().getLastLoadedUrl());
        typeAndConnect(" 172.16.0.9 ");
        assertEquals("http://172.16.0.9:8765/", page().getLastLoadedUrl());
        assertTrue(status().startsWith("Connecting to http://172.16.0.9:8765"));
    }

    @Test
    public void pairingLinksConnectWithTheirCodeAlsoIntoARunningApp() {
        // The pairing code travels in the URL fragment; a second link delivered through newIntent
        // replaces the connection in the running activity.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        assertEquals("http://10.1.2.3:8765/#code=A1B2C3D4E5", page().getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("thunderremote://pair?host=192.168.0.7&port=9000&code=FFFFFFFFFF")));
        assertEquals("http://192.168.0.7:9000/#code=FFFFFFFFFF", page().getLastLoadedUrl());
        // The only change from LINK is port 80, and that makes the link invalid: the status shows
        // the bilingual error and the previous URL stays loaded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("thunderremote://pair?host=10.1.2.3&port=80&code=A1B2C3D4E5")));
        assertEquals("Enlace inválido / Invalid pairing link", status());
        assertEquals("http://192.168.0.7:9000/#code=FFFFFFFFFF", page().getLastLoadedUrl());
    }

    @Test
    public void linkWatchSavesTheComputerFollowsThePageAndReconnectsNextTime() {
        linked();
        assertEquals(View.GONE, panel().getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("Conecta con tu computadora", ((TextView) activity.findViewById(R.id.connection_title)).getText().toString());
        // The next poll, 700 ms later, reports linked false, which brings the panel back; after a
        // full teardown, a fresh launch with an empty intent loads the saved computer by itself.
        idle(700);
        answer("{\"linked\":false}");
        assertEquals(View.VISIBLE, panel().getVisibility());
        controller.pause().stop().destroy();
        launch(new Intent());
        assertEquals("http://192.168.1.20:8765/", page().getLastLoadedUrl());
    }

    @Test
    public void failedLoadsShowTheErrorAndRetryWithBackoff() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        WebViewClient client = page().getWebViewClient();
        // The error callback is called directly, and a null WebResourceError is enough to produce
        // the status text checked below.
        client.onReceivedError(web, request("http://10.1.2.3:8765/", false), null);
        assertTrue(status().startsWith("Could not connect to the computer."));
        // Retry timing: at 1400 ms the pairing URL is still loaded and by 2100 ms the bare origin
        // is; after the second error nothing reloads by 2800 ms, only by 3500 ms, so the delay
        // grows.
        idle(1400);
        assertEquals("http://10.1.2.3:8765/#code=A1B2C3D4E5", page().getLastLoadedUrl());
        idle(700);
        assertEquals("http://10.1.2.3:8765/", page().getLastLoadedUrl());
        // Loading about:blank first makes the next retry visible as a change of URL.
        web.loadUrl("about:blank");
        client.onReceivedError(web, request("http://10.1.2.3:8765/", false), null);
        idle(2800);
        assertEquals("about:blank", page().getLastLoadedUrl());
        idle(700);
        assertEquals("http://10.1.2.3:8765/", page().getLastLoadedUrl());
        // An HTTP error puts its status code, here 503, in the status line.
        client.onReceivedHttpError(web, request("http://10.1.2.3:8765/", false),
                new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", Map.of(), null));
        assertTrue(status().contains("HTTP 503"));
    }

    @Test
    public void onlyTheConnectedOriginMayBeLoaded() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        WebViewClient client = page().getWebViewClient();
        // Only the connected scheme, host and port stay in the WebView (false); another port, user
        // info or another site is overridden (true).
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://10.1.2.3:8765/remote", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://10.1.2.3:8766/", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://user@10.1.2.3:8765/", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/", true)));
        // Subresources from the connected origin load normally (null); any other host gets a
        // response from the client instead.
        assertNull(client.shouldInterceptRequest(web, request("http://10.1.2.3:8765/app.js", false)));
        assertNotNull(client.shouldInterceptRequest(web, request("http://cdn.example.com/app.js", false)));
    }

    @Test
    public void pageCommandsOpenTheConnectionPanelAndTheCamera() {
        linked();
        WebViewClient client = page().getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, request("thunder://connection", true)));
        assertEquals(View.VISIBLE, panel().getVisibility());
        client.shouldOverrideUrlLoading(web, request("thunder://camera", true));
        // The reply's true becomes the advanced extra, and english is false because the linked
        // page reported language es.
        answer("[\"" + TOKEN + "\",true]");
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CamActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("http://192.168.1.20:8765", camera.getStringExtra("origin"));
        assertEquals(TOKEN, camera.getStringExtra("token"));
        assertTrue(camera.getBooleanExtra("advanced", false));
        assertFalse(camera.getBooleanExtra("english", true));
        client.shouldOverrideUrlLoading(web, request("thunder://camera", true));
        // A reply whose token has the wrong form starts no activity.
        answer("[\"not-a-token\",true]");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backClosesAPageDialogBeforeLeaving() {
        linked();
        // Back first asks the page; the reply true keeps the activity open, and false lets it
        // finish.
        activity.onBackPressed();
        page().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        page().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
