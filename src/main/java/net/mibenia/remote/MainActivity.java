/*
 * Connects the phone to a desktop program's local HTTP page and shows it in a locked-down WebView,
 * with a native connection panel for QR or manual IP entry. connect() checks the address, builds
 * the single allowed origin and loads it, and the WebViewClient blocks every URL and request
 * outside that origin. While the activity is resumed, a 700 ms polling loop retries failed loads
 * and reads the page's linked, theme and language flags. It uses them to toggle the native panel,
 * save the last computer and restyle the UI. Status text is kept in Spanish and translated on
 * display, so a language switch can re-render it.
 */
package net.mibenia.remote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All UI state lives in fields touched only from main-thread callbacks, the Handler loop and
 * WebView callbacks.
 */
public final class MainActivity extends Activity {
    /**
     * Runs on the main looper, so the watch loop can touch views and the WebView directly.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Each tick first gives retryConnection a chance, then polls the page only when it loaded from
     * the allowed origin. JSON.stringify makes the script return a string, so evaluateJavascript
     * hands back a quoted JSON string: JSONTokener unwraps it to a String, which is then parsed as
     * an object. Only a change in the linked flag moves the panels, and linking saves origin as
     * lastComputer. The loop reposts itself every 700 ms until watching is cleared in onPause or
     * onDestroy.
     */
    private final Runnable watch = new Runnable() { public void run() { if (!watching) return; retryConnection(); if (web != null && !pageFailed && allowed(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) web.evaluateJavascript("JSON.stringify({linked:document.documentElement.dataset.linked === 'true',theme:document.documentElement.dataset.theme || 'original',language:document.documentElement.dataset.language || 'es',stageMenu:!!document.getElementById('nativeLink')})", json -> { try { Object v = new JSONTokener(json).nextValue(); if (v instanceof String) { JSONObject s = new JSONObject((String)v); boolean linked = s.optBoolean("linked", false); if (linked && !wasLinked) { getPreferences(MODE_PRIVATE).edit().putString("lastComputer", origin).apply(); connectionPanel.setVisibility(View.GONE); connectionToggle.setVisibility(s.optBoolean("stageMenu") ? View.GONE : View.VISIBLE); } else if (!linked && wasLinked) { connectionPanel.setVisibility(View.VISIBLE); connectionToggle.setVisibility(View.GONE); } wasLinked = linked; applyTheme(s.optString("theme", "original")); String remoteLanguage = s.optString("language", "es"); if (!language.equals(remoteLanguage)) applyLanguage(remoteLanguage); } } catch (JSONException ignored) {} }); ui.postDelayed(this, 700); } };
    private WebView web;
    private LinearLayout root;
    private ScrollView connectionPanel;
    private TextView homeTitle, homeIntro, qrHeading, qrHelp, label, status;
    private Button connectionToggle, manualToggle, scan, go;
    private LinearLayout manualForm;
    private EditText address;
    /**
     * statusSource keeps the untranslated Spanish message so applyLanguage can show it again in
     * the new language; origin stays empty until connect() accepts an address, and while empty,
     * allowed() rejects everything.
     */
    private String origin = "", statusSource = "", currentTheme = "black", language = "es";
    /**
     * restorePort is used by the next connect() only and then reset to 8765; retryDelay of 0 means
     * no failure since the last successful page load.
     */
    private int restorePort = 8765, retryDelay = 0;
    /**
     * Deadline in elapsedRealtime milliseconds before which retryConnection will not reload.
     */
    private long retryAt = 0;
    private boolean watching = false;
    /**
     * Tracks the previous poll's linked flag so the panel changes and the save to lastComputer
     * happen once per transition, not on every tick.
     */
    private boolean wasLinked = false;
    /**
     * Set by main-frame load errors; while true, onPageFinished will not reveal the WebView and
     * the watch loop skips polling.
     */
    private boolean pageFailed = false;

    private void openIntentOrLastComputer(Intent intent) {
        Uri link = intent.getData();
        // The data is cleared so a later call with the same intent object does not connect again;
        // connect() itself parses pairing links placed in the field.
        if (link != null) { intent.setData(null); address.setText(link.toString()); connect(); return; }
        String saved = getPreferences(MODE_PRIVATE).getString("lastComputer", ""); if (saved.isEmpty()) return;
        Uri last = Uri.parse(saved);
        if (last.getHost() != null && last.getPort() >= 1024 && last.getPort() <= 65535) { address.setText(last.getHost()); restorePort = last.getPort(); connect(); }
    }

    /**
     * Reloads only after a failure, once the backoff deadline has passed and while resumed.
     * pageFailed is cleared first so the reload's own outcome decides the state again. No pairing
     * code fragment is sent on retries.
     */
    private void retryConnection() {
        if (watching && pageFailed && !origin.isEmpty() && SystemClock.elapsedRealtime() >= retryAt) {
            pageFailed = false;
            web.loadUrl(origin + "/");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // The saved choice wins; without one, an English primary system locale gives "en" and any
        // other locale gives "es".
        language = getPreferences(MODE_PRIVATE).getString("language", "en".equals(getResources().getConfiguration().getLocales().get(0).getLanguage()) ? "en" : "es");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); getWindow().setStatusBarColor(Color.rgb(7,8,11)); getWindow().setNavigationBarColor(Color.rgb(7,8,11));
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(7,8,11)); root.setPadding(dp(16),dp(8),dp(16),dp(4));
        // Once insets are dispatched, the padding is replaced by the system bar insets, so content
        // avoids the status and navigation bars.
        root.setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
        // Hidden until a page loads or the page asks for the connection screen; each tap flips the
        // panel's visibility.
        connectionToggle = new Button(this); connectionToggle.setText("Thunder Remote · Conexión"); connectionToggle.setAllCaps(false); connectionToggle.setTextSize(12); connectionToggle.setTextColor(Color.rgb(193,155,255)); connectionToggle.setBackgroundColor(Color.rgb(7,8,11)); connectionToggle.setVisibility(View.GONE); root.addView(connectionToggle, new LinearLayout.LayoutParams(-1,dp(38))); connectionToggle.setOnClickListener(v -> connectionPanel.setVisibility(connectionPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));

        connectionPanel = (ScrollView) getLayoutInflater().inflate(R.layout.connection_home, root, false);
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(-1, -2);
        panelParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(connectionPanel, panelParams);
        // Keep the connection panel at most 560dp wide, centered
        root.addOnLayoutChangeListener((v, l, t, r, bottom, ol, ot, or, ob) -> {
            // Width available inside root's padding; a zero width during early layout passes is
            // skipped.
            int width = r - l - root.getPaddingLeft() - root.getPaddingRight();
            if (width <= 0) return;
            int maxWidth = Math.min(width, dp(560));
            // Stops when the width is already applied, because setLayoutParams triggers another
            // layout and would otherwise loop. Example: at density 2.0 with 1600 px available, the
            // panel is set to dp(560) = 1120 px.
            if (panelParams.width == maxWidth) return;
            panelParams.width = maxWidth;
            // Deferred with post so the layout params change is requested outside the layout pass
            // that fired this listener.
            connectionPanel.post(() -> connectionPanel.setLayoutParams(panelParams));
        });
        homeTitle = connectionPanel.findViewById(R.id.connection_title);
        homeIntro = connectionPanel.findViewById(R.id.connection_intro);
        qrHeading = connectionPanel.findViewById(R.id.qr_heading);
        qrHelp = connectionPanel.findViewById(R.id.qr_help);
        manualForm = connectionPanel.findViewById(R.id.manual_form);
        manualToggle = connectionPanel.findViewById(R.id.manual_toggle);
        // Toggles the manual IP form from its current visibility.
        manualToggle.setOnClickListener(v -> setManualOpen(manualForm.getVisibility() != View.VISIBLE));
        label = connectionPanel.findViewById(R.id.ip_label);
        address = connectionPanel.findViewById(R.id.computer_ip);
        address.setBackground(fieldBackground(false));
        // The border is rebuilt on every focus change, so it also follows the current theme.
        address.setOnFocusChangeListener((v, hasFocus) -> address.setBackground(fieldBackground(hasFocus)));
        address.setText(getPreferences(MODE_PRIVATE).getString("ip", ""));
        go = connectionPanel.findViewById(R.id.connect_ip);
        scan = connectionPanel.findViewById(R.id.scan_qr);
        // Request code 33 is matched in onActivityResult, which reads the "pair" extra and feeds
        // it to connect().
        scan.setOnClickListener(v -> startActivityForResult(new Intent(this, ScanActivity.class).putExtra("english", "en".equals(language)), 33));
        status = connectionPanel.findViewById(R.id.connection_status);
        showStatus("");

        web = new WebView(this); web.setVisibility(View.INVISIBLE); web.setBackgroundColor(Color.rgb(7,8,11)); WebSettings s = web.getSettings();
        // DOM storage stays enabled because the camera handler reads the session token from
        // sessionStorage; file and content access are turned off.
        s.setJavaScriptEnabled(true); s.setUserAgentString(s.getUserAgentString() + " ThunderRemoteCamera/3 ThunderRemoteUI/4"); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setSupportMultipleWindows(false); s.setCacheMode(WebSettings.LOAD_NO_CACHE); CookieManager.getInstance().setAcceptCookie(false); WebView.setWebContentsDebuggingEnabled(false);
        web.setWebViewClient(new WebViewClient(){
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){
                // Handled only for a user tap in the main frame of an allowed page; it reopens the
                // native panel without leaving the page.
                if ("thunder://connection".equals(r.getUrl().toString()) && r.isForMainFrame() && r.hasGesture() && allowed(Uri.parse(v.getUrl()))) { connectionPanel.setVisibility(View.VISIBLE); connectionToggle.setVisibility(View.VISIBLE); return true; }
                // The camera launch also requires a linked session, since it reuses that session's
                // token.
                if ("thunder://camera".equals(r.getUrl().toString()) && r.isForMainFrame() && r.hasGesture() && wasLinked && allowed(Uri.parse(v.getUrl()))) {
                    String original = origin;
                    // origin is captured before the async script runs. The callback checks that
                    // the origin did not change and the link is still active, and accepts only a
                    // 48-character uppercase hex token before passing token, origin and mode to
                    // CamActivity. Parse errors drop the tap.
                    v.evaluateJavascript("JSON.stringify([sessionStorage.getItem('tmx-token'),document.documentElement.dataset.camLink==='1'])", value -> { try{ Object parsed=new JSONTokener(value).nextValue(); if(parsed instanceof String){ org.json.JSONArray camera=new org.json.JSONArray((String)parsed); String token=camera.optString(0,""); if(original.equals(origin)&&wasLinked&&token.matches("[A-F0-9]{48}")) startActivity(new Intent(MainActivity.this, CamActivity.class).putExtra("advanced", camera.optBoolean(1)).putExtra("token", token).putExtra("origin", origin).putExtra("english", language.equals("en"))); } } catch(Exception ignored) {} });
                    return true;
                }
                // Returning true cancels navigation, so only URLs on the current origin load in
                // the WebView.
                return !allowed(r.getUrl());
            }
            @Override public void onPageFinished(WebView v,String u){
                // The pageFailed check keeps an error page that still "finishes" from being shown.
                // A real load resets the backoff and swaps the panel for the page.
                if(allowed(Uri.parse(u)) && !pageFailed){ retryDelay=0; web.setVisibility(View.VISIBLE); connectionPanel.setVisibility(View.GONE); connectionToggle.setVisibility(View.VISIBLE); showStatus("Página de enlace cargada. Introduce abajo el código que aparece en Wi-Fi Live en la PC."); }
            }
            // Errors in subresources are ignored; only the main document counts as a failed
            // connection.
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e){ if(r.isForMainFrame()) connectionFailed("No se pudo conectar a la PC.\nAbre Thunder → Wi-Fi Live → Encender remoto y comprueba la IP. Usa la misma red Wi-Fi. El campo del código aparecerá cuando cargue la página de enlace."); }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e){ if(r.isForMainFrame()) connectionFailed("La PC respondió con un error (HTTP " + e.getStatusCode() + "). Apaga y vuelve a encender Wi-Fi Live en el programa; después pulsa Conectar."); }
            // A null return lets the WebView fetch normally. Any request off the origin,
            // subresources included, gets an empty text/plain body instead.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){ return allowed(r.getUrl()) ? null : new WebResourceResponse("text/plain","UTF-8", new ByteArrayInputStream(new byte[0])); }
        });
        // Height 0 with weight 1 lets the WebView fill whatever the toggle and panel leave.
        root.addView(web,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
        // Called after every view is assigned, because it sets text on all of them.
        applyLanguage(language);
        go.setOnClickListener(v -> connect());
        address.setOnEditorActionListener((v,a,e) -> { if(a==EditorInfo.IME_ACTION_GO){connect();return true;} return false; });
        // Runs last, since connect() needs the WebView and the address field to exist.
        openIntentOrLastComputer(getIntent());
    }

    /**
     * Returns the input unchanged unless the language is "en". Exact strings map to fixed
     * translations, and the two messages with an embedded origin or HTTP code are translated by
     * replacing their fixed parts. Unknown strings pass through, such as the already bilingual
     * invalid-link message.
     */
    private String tr(String spanish) {
        boolean en = language.equals("en");
        if (!en) return spanish;
        if (spanish.equals("Thunder Remote · Conexión")) return "ϟ Thunder · Connection";
        if (spanish.equals("IP de la computadora")) return "Computer IP address";
        if (spanish.equals("Ejemplo: 192.168.1.20")) return "Example: 192.168.1.20";
        if (spanish.equals("Conectar a la computadora")) return "Connect to computer";
        if (spanish.equals("1. En la PC: Wi-Fi Live → Encender remoto.\n2. Escribe arriba su IP y conecta. Después aparecerá el campo para el código de enlace.")) return "1. On the PC: Wi-Fi Live → Start remote server.\n2. Enter its IP address above and connect. The pairing code field will appear next.";
        if (spanish.equals("Página de enlace cargada. Introduce abajo el código que aparece en Wi-Fi Live en la PC.")) return "Pairing page loaded. Enter the code shown in Wi-Fi Live on the computer.";
        if (spanish.equals("No se pudo conectar a la PC.\nAbre Thunder → Wi-Fi Live → Encender remoto y comprueba la IP. Usa la misma red Wi-Fi. El campo del código aparecerá cuando cargue la página de enlace.")) return "Could not connect to the computer.\nOpen Thunder → Wi-Fi Live → Start remote server and check the IP. Use the same Wi-Fi network. The code field appears when the pairing page loads.";
        if (spanish.equals("Escribe la IP que muestra Wi-Fi Live en la PC")) return "Enter the IP shown by Wi-Fi Live on the computer";
        if (spanish.equals("Escribe la IPv4 privada de la PC, por ejemplo 192.168.1.20. No pegues direcciones de Internet.")) return "Enter the private IPv4 address of the computer, such as 192.168.1.20. Do not enter Internet addresses.";
        if (spanish.startsWith("Conectando a ")) return spanish.replace("Conectando a ", "Connecting to ").replace("Esperando la página de enlace de Thunder.", "Waiting for the Thunder pairing page.");
        if (spanish.startsWith("La PC respondió")) return spanish.replace("La PC respondió con un error (HTTP ", "The computer returned an error (HTTP ").replace("). Apaga y vuelve a encender Wi-Fi Live en el programa; después pulsa Conectar.", "). Restart Wi-Fi Live in the desktop app, then press Connect.");
        return spanish;
    }

    /**
     * An empty message hides the status line but still replaces statusSource.
     */
    private void showStatus(String message) {
        statusSource = message;
        status.setText(tr(message));
        status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Updates visibility, button text and, on API 30 and later, the accessibility state
     * description together.
     */
    private void setManualOpen(boolean open) {
        manualForm.setVisibility(open ? View.VISIBLE : View.GONE);
        boolean en = "en".equals(language);
        manualToggle.setText(open ? (en ? "Hide manual connection" : "Ocultar conexión manual") : (en ? "Connect by IP address" : "Conectar por dirección IP"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) manualToggle.setStateDescription(open ? (en ? "Expanded" : "Expandido") : (en ? "Collapsed" : "Contraído"));
        // When the form closes under a focused field, the keyboard is hidden and focus moves to
        // the toggle so it does not stay in a hidden view.
        if (!open && address.hasFocus()) {
            InputMethodManager keyboard = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (keyboard != null) keyboard.hideSoftInputFromWindow(address.getWindowToken(), 0);
            manualToggle.requestFocus();
        }
    }

    /**
     * Any value other than "en" becomes "es". The preference is written only when it changes,
     * because the watch loop may call this repeatedly.
     */
    private void applyLanguage(String nextLanguage) {
        language = "en".equals(nextLanguage) ? "en" : "es";
        if (!language.equals(getPreferences(MODE_PRIVATE).getString("language", ""))) {
            getPreferences(MODE_PRIVATE).edit().putString("language", language).apply();
        }
        boolean en = "en".equals(language);
        connectionToggle.setText(en ? "Thunder Remote · Connection" : "Thunder Remote · Conexión");
        homeTitle.setText(en ? "Connect to your computer" : "Conecta con tu computadora");
        homeIntro.setText(en ? "Use the same Wi-Fi network on both devices." : "Usa la misma red Wi-Fi en ambos equipos.");
        qrHeading.setText(en ? "Pair with a QR code" : "Vincular con QR");
        qrHelp.setText(en ? "Open Wi-Fi Live on the computer. Scan the Remote or Thunder Cam code for the mode you want." : "Abre Wi-Fi Live en la computadora. Escanea el código de Remote o de Thunder Cam según lo que quieras usar.");
        scan.setText(en ? "Scan QR code" : "Escanear código QR");
        label.setText(tr("IP de la computadora"));
        address.setHint(tr("Ejemplo: 192.168.1.20"));
        address.setContentDescription(label.getText());
        go.setText(en ? "Connect" : "Conectar");
        // Reapplies the current open state just to refresh the toggle texts in the new language.
        setManualOpen(manualForm.getVisibility() == View.VISIBLE);
        showStatus(statusSource);
    }

    private void connectionFailed(String message) {
        // Backoff doubles from 1500 ms up to a 15000 ms cap: 1500, 3000, 6000, 12000, then 15000
        // from then on. The watch loop retries on its first tick after retryAt. Clearing wasLinked
        // makes a later successful link save and rearrange the panels again.
        retryDelay = Math.min(15000, retryDelay == 0 ? 1500 : retryDelay * 2); retryAt = SystemClock.elapsedRealtime() + retryDelay; pageFailed = true; wasLinked = false; connectionPanel.setVisibility(View.VISIBLE); connectionToggle.setVisibility(View.GONE); web.setVisibility(View.INVISIBLE);
        showStatus(message); status.setTextColor(Color.rgb(255,190,206));
    }

    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Fill color follows currentTheme; focus raises the stroke from 1 to 2 dp and lightens it.
     */
    private GradientDrawable fieldBackground(boolean focused) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor(currentTheme.equals("black") ? "#101015" : currentTheme.equals("gray") ? "#2C2E35" : "#241C35"));
        background.setCornerRadius(dp(12));
        background.setStroke(dp(focused ? 2 : 1), Color.rgb(focused ? 194 : 121, focused ? 155 : 99, focused ? 255 : 157));
        return background;
    }

    /**
     * "ultra" is treated as "black", and anything unknown as "original".
     */
    private void applyTheme(String theme) {
        if (theme.equals("ultra")) theme = "black";
        if (!theme.equals("black") && !theme.equals("gray")) theme = "original";
        // Unchanged themes return early, since the watch loop passes the page's theme on every
        // tick.
        if (theme.equals(currentTheme)) return; currentTheme = theme; int color = Color.parseColor(theme.equals("black") ? "#09090C" : theme.equals("gray") ? "#34363D" : "#07080B");
        root.setBackgroundColor(color); connectionToggle.setBackgroundColor(color); web.setBackgroundColor(color); getWindow().setStatusBarColor(color); getWindow().setNavigationBarColor(color); address.setBackground(fieldBackground(address.hasFocus()));
    }
    private boolean allowed(Uri u){ return !origin.isEmpty() && "http".equals(u.getScheme()) && u.getUserInfo() == null && origin.equals("http://"+u.getHost()+":"+u.getPort()); }
    private void connect(){
        // restorePort is consumed here and reset, so only a restore from lastComputer uses a
        // non-default port without a pairing link.
        String raw=address.getText().toString().trim(), secret=null; int requestedPort=restorePort; restorePort=8765;
        // A pairing link supplies host, port and a 10-character uppercase hex code. A missing or
        // non-numeric port throws inside the try, so any malformed link ends with the status
        // message and no connection.
        if(raw.startsWith("thunderremote://pair")){ try { Uri pair=Uri.parse(raw); raw=pair.getQueryParameter("host"); requestedPort=Integer.parseInt(pair.getQueryParameter("port")); secret=pair.getQueryParameter("code"); if(requestedPort<1024||requestedPort>65535||secret==null||!secret.matches("[A-F0-9]{10}"))throw new Exception(); } catch(Exception e){ showStatus("Enlace inválido / Invalid pairing link"); return; } }
        // Only private or link-local IPv4 addresses are accepted
        String[] parts = (raw == null ? "" : raw).split("\\."); boolean valid=parts.length==4; int[] octets=new int[4];
        if(valid) try { for(int i=0;i<4;i++){ if(!parts[i].matches("[0-9]{1,3}"))throw new Exception(); octets[i]=Integer.parseInt(parts[i]); if(octets[i]>255)throw new Exception(); } valid=octets[0]==10||(octets[0]==192&&octets[1]==168)||(octets[0]==172&&octets[1]>=16&&octets[1]<=31)||(octets[0]==169&&octets[1]==254); }catch(Exception e){valid=false;}
        if(!valid){setManualOpen(true); address.setError(tr("Escribe la IP que muestra Wi-Fi Live en la PC"));address.requestFocus();showStatus("Escribe la IPv4 privada de la PC, por ejemplo 192.168.1.20. No pegues direcciones de Internet.");return;}
        address.setError(null); InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); if(imm!=null)imm.hideSoftInputFromWindow(address.getWindowToken(),0);
        String ip = octets[0]+"."+octets[1]+"."+octets[2]+"."+octets[3]; origin="http://"+ip+":"+requestedPort; address.setText(ip); getPreferences(MODE_PRIVATE).edit().putString("ip", ip).apply(); web.stopLoading(); wasLinked=false; connectionPanel.setVisibility(View.VISIBLE); connectionToggle.setVisibility(View.GONE); pageFailed=false; web.setVisibility(View.INVISIBLE); status.setTextColor(Color.rgb(199,190,216));
        showStatus("Conectando a "+origin+"…\nEsperando la página de enlace de Thunder.");
        // The code travels as a URL fragment, which browsers do not send in the HTTP request; only
        // the page's script can read it.
        web.loadUrl(origin+"/"+(secret!=null?("#code="+secret):""));
    }
    /**
     * Only results from the QR scan (code 33) that carry a pair string start a connection.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data); if(requestCode==33&&resultCode==RESULT_OK&&data!=null){String pair=data.getStringExtra("pair"); if(pair!=null){address.setText(pair);connect();}}}
    /**
     * setIntent keeps getIntent current, and only intents with data reconnect. On pause the watch
     * loop stops, then the page gets a thunderpause event before WebView timers pause, while
     * scripts still run.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);if(intent.getData()!=null)openIntentOrLastComputer(intent);}    @Override protected void onPause(){watching=false;ui.removeCallbacks(watch);if(web!=null&&allowed(Uri.parse(web.getUrl()==null?"":web.getUrl())))web.evaluateJavascript("window.dispatchEvent(new Event('thunderpause'))",null);super.onPause();web.onPause();web.pauseTimers();}
    /**
     * retryAt is cleared so a failed connection retries on the first tick after returning.
     * Callbacks are removed before posting so only one watch loop runs.
     */
    @Override protected void onResume(){super.onResume(); if(web!=null){web.resumeTimers();web.onResume();watching=true;retryAt=0;if(allowed(Uri.parse(web.getUrl()==null?"":web.getUrl())))web.evaluateJavascript("window.dispatchEvent(new Event('thunderresume'))",null);ui.removeCallbacks(watch);ui.post(watch);}}
    /**
     * The system back action applies directly whenever the page is not shown or the native panel
     * covers it.
     */
    @Override public void onBackPressed(){if(web==null||web.getVisibility()!=View.VISIBLE||connectionPanel.getVisibility()==View.VISIBLE){super.onBackPressed();return;}
        // The script closes an open dialog and returns true. Any other result, "false" included,
        // falls through to the default back unless the activity is already finishing.
        web.evaluateJavascript("(function(){var d=document.querySelector('dialog[open]');if(!d)return false;d.close();return true;})()",v->{if(!"true".equals(v)&&!isFinishing())super.onBackPressed();});}
    /**
     * The loop is stopped before the WebView is destroyed, so no queued tick touches a destroyed
     * view.
     */
    @Override protected void onDestroy(){watching=false;ui.removeCallbacks(watch);if(web!=null){web.stopLoading();web.destroy();}super.onDestroy();}
}
