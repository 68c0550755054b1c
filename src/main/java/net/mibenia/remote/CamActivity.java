/*
 * Streams the camera preview as JPEG frames over HTTP to the host and bearer token passed in the
 * launching intent, and shows live send statistics. onCreate validates the extras and builds the
 * controls; start() opens a camera once permission is granted and the preview texture exists, and
 * close() releases it. Each preview buffer reaches frame(), which throttles by measured latency
 * and hands at most one frame at a time to a single-thread sender that compresses it, posts it and
 * applies the JSON reply. The epoch counter is bumped on every arm, disarm, camera or profile
 * change, so queued or running work from an older state is dropped.
 */
package net.mibenia.remote;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class CamActivity extends Activity implements TextureView.SurfaceTextureListener {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION = 7;

    private CamConsole console;
    private TextView status;
    private Button transmit;
    private TextureView preview;
    /**
     * Null whenever no camera is open; start() does nothing while it is set, and recycle()
     * compares against it to drop buffers of a camera that has since been closed.
     */
    private Camera camera;
    private Camera.CameraInfo cameraInfo;
    private CameraLoop videoLoop;
    private boolean frontFacing;
    /**
     * Written on the UI thread and read by sender tasks, hence volatile.
     */
    private volatile boolean armed;
    /**
     * Preview size chosen in start() and rotation in degrees from orient(); the rotation is also
     * sent as a header with every frame.
     */
    private int width, height, angle;
    private int lastRotation = -1;
    private boolean onAir, recording, english;
    private String host, token;
    /**
     * Display changes other than rotation also fire this callback, so the camera is re-oriented
     * only when the rotation actually differs from the last one applied.
     */
    private final DisplayManager.DisplayListener orientationListener =
            new DisplayManager.DisplayListener() {
                public void onDisplayAdded(int display) { }

                public void onDisplayRemoved(int display) { }

                public void onDisplayChanged(int display) {
                    if (camera != null &&
                            lastRotation != getWindowManager().getDefaultDisplay().getRotation()) orient();
                }
            };
    /**
     * profile is the spinner index (0 = 1080p·30, 1 = 720p·30, 2 = 720p·15); frames and bytesSent
     * count uploads since statsAt.
     */
    private int profile, frames;
    private long lastFrameAt, statsAt, bytesSent;
    /**
     * latency is a running average of upload time in milliseconds, seeded at 33 so the first
     * frames are paced at about 30 fps.
     */
    private double fps, mbps, latency = 33d;
    /**
     * Generation counter; a sender task captures it and abandons its work or UI update once it has
     * changed.
     */
    private volatile int epoch;
    /**
     * Set when a frame is handed to the sender and cleared in its finally block, so only one frame
     * is ever compressed or uploaded at a time.
     */
    private final AtomicBoolean inFlight = new AtomicBoolean();
    /**
     * One thread keeps frame uploads and the end-of-stream post in submission order; onDestroy
     * shuts it down.
     */
    private final java.util.concurrent.ExecutorService sender =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    private Button button(LinearLayout layout, String label, Runnable run) {
        return console.action(label, 0xffa78bfa, run);
    }

    private String t(String esLabel, String enLabel) {
        return english ? enLabel : esLabel;
    }

    public void onCreate(Bundle state) {
        super.onCreate(state);

        host = getIntent().getStringExtra("origin");
        token = getIntent().getStringExtra("token");
        english = getIntent().getBooleanExtra("english", false);
        // The token must be exactly 48 uppercase hex characters; any missing or malformed extra
        // closes the activity before any UI is built.
        if (host == null || token == null || !token.matches("[A-F0-9]{48}")) {
            finish();
            return;
        }
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        console = new CamConsole(this, english, "JPEG");
        preview = new TextureView(this);
        preview.setSurfaceTextureListener(this);
        // Index 0 places the preview beneath the console's other screen children; -1 is
        // MATCH_PARENT for both dimensions.
        console.getScreen().addView(preview, 0,
                new android.widget.FrameLayout.LayoutParams(-1, -1));
        status = console.getStatus();
        // The console reports zoom, torch or night changes here so they are pushed into the open
        // camera's parameters.
        console.setOnCameraChange(this::applyTools);
        LinearLayout tools = console.getSide();

        console.action(t("Mostrar / ocultar visor", "Show / hide preview"), 0xff00e5ff, () -> {
            // Alpha doubles as the shown/hidden state, and the guides follow it.
            boolean show = preview.getAlpha() == 0f;
            preview.setAlpha(show ? 1f : 0f);
            console.getGuides().setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        });

        transmit = button(tools, "", () -> {
            // Arming requires an open camera; it bumps the epoch and restarts the one-second
            // statistics window.
            if (armed) { disarm(); } else if (camera != null) {
                armed = true; epoch++; statsAt = android.os.SystemClock.elapsedRealtime();
                frames = 0; bytesSent = 0;
            }
            labels();
        });
        videoLoop = new CameraLoop(console, host, token);

        // The advanced option hands every extra on to the other activity and finishes this one.
        if (getIntent().getBooleanExtra("advanced", false)) {
            button(tools, "SRT / RTSP", () -> {
                startActivity(new Intent(this, ProCamActivity.class)
                        .putExtras(getIntent()));
                finish();
            });
        }
        button(tools, t("Girar cámara", "Switch camera"), () -> {
            // The armed state survives the restart; start() refreshes labels while armed is still
            // its old value, so labels() runs again afterwards.
            boolean wasArmed = armed;
            frontFacing = !frontFacing;
            epoch++; close(); start(); armed = wasArmed; labels();
        });
        android.widget.Spinner quality = new android.widget.Spinner(this);
        quality.setAdapter(new android.widget.ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"1080p · 30 fps", "720p · 30 fps", "720p · 15 fps"}));
        console.getSettings().addView(quality);
        quality.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View selected,
                                       int selectedProfile, long id) {
                // Re-selecting the current profile, including the initial position 0, causes no
                // camera restart.
                if (profile == selectedProfile) return;
                profile = selectedProfile; epoch++; close(); start(); labels();
            }

            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) { }
        });
        button(tools, t("Volver", "Return"), this::finish);
        setContentView(console);
        labels();
        // When permission is already granted, the camera is started from onResume or when the
        // texture becomes available.
        if (checkSelfPermission(android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, PERMISSION);
    }

    /**
     * Keeps the send button, signal style and status line in step with armed, onAir and recording,
     * e.g. armed and not on air: "PREVIEW · 1280×720 · 29.7 fps · 4.2 Mb/s · 40 ms".
     */
    private void labels() {
        if (transmit == null) return;
        if (videoLoop != null) videoLoop.setSending(armed);
        console.sendingStyle(transmit, armed);
        console.signalStyle(onAir, recording);
        transmit.setText(armed ? t("Detener envío", "Stop sending")
                : t("Transmitir", "Send camera"));
        status.setText((armed ? t(onAir ? "AL AIRE · " : "VISTA PREVIA · ", onAir ? "ON AIR · " : "PREVIEW · ")
                : "Thunder Cam · JPEG · ")
                + (recording ? "● REC · " : "")
                + width + "×" + height + " · " + String.format(java.util.Locale.US,
                "%.1f fps · %.1f Mb/s · %.0f ms", fps, mbps, latency)
                + (armed ? "" : t(" · Solo cámara. El operador controla la salida.",
                " · Camera only. Operator controls output.")));
    }

    private void disarm() {
        // Bumping the epoch makes pending frame tasks drop out; the end post is queued behind them
        // on the same thread and its failure is swallowed.
        armed = false; onAir = false; recording = false; epoch++;
        if (!sender.isShutdown()) sender.execute(() -> {
            try { post("/cam/end", "application/json", "{}".getBytes("UTF-8"), 0); }
            catch (Exception ignored) { }
        });
    }

    /**
     * Posts the body to host + path with the bearer token and rotation header and returns the
     * first line of a 200 reply; any other status becomes an IOException.
     */
    private String post(String path, String type, byte[] body, int rotation) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(host + path)
                .openConnection(Proxy.NO_PROXY);
        String response = "";
        try {
            // Redirects are not followed, so a 3xx reply ends up as an "HTTP 3xx" error.
            connection.setInstanceFollowRedirects(false);
            // Short timeouts bound how long one upload can hold the single sender thread.
            connection.setConnectTimeout(1400); connection.setReadTimeout(1600);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", path.equals("/cam/frame") ? "keep-alive" : "close");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", type);
            connection.setRequestProperty("X-Thunder-Rotation", Integer.toString(rotation));
            // Fixed-length mode sends Content-Length and streams the body instead of buffering it
            // again.
            connection.setFixedLengthStreamingMode(body.length); connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int code = connection.getResponseCode();
            InputStream input = code == 200 ? connection.getInputStream() : connection.getErrorStream();
            if (input != null) try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(input, "UTF-8"))) { response = reader.readLine(); }
            // For a non-200 reply, the first line of the error body is parsed as JSON and its
            // "error" field becomes the message. Without a body, or with one that is not JSON,
            // the message is just "HTTP <code>".
            if (code != 200) {
                String message = "HTTP " + code;
                if (response != null) try {
                    message = new JSONObject(response).optString("error", message);
                } catch (org.json.JSONException notJson) { }
                throw new IOException(message);
            }
        } catch (Throwable failure) {
            // Any failure, including the non-200 IOException, closes the connection before being
            // rethrown.
            connection.disconnect();
            throw failure;
        }
        // Frame uploads keep their connection alive for reuse.
        if (!path.equals("/cam/frame")) connection.disconnect();
        return response;
    }

    public void onRequestPermissionsResult(int code, String[] values, int[] grants) {
        super.onRequestPermissionsResult(code, values, grants);
        if (code == PERMISSION && grants.length > 0 &&
                grants[0] == PackageManager.PERMISSION_GRANTED) start();
        else status.setText(t("Permite la cámara para transmitir.", "Allow camera access to send video."));
    }

    @SuppressWarnings("deprecation")
    private void start() {
        // Needs an available preview texture, no camera already open and the camera permission;
        // otherwise it is a no-op and a later callback retries.
        if (preview == null || camera != null || !preview.isAvailable() ||
                checkSelfPermission(android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) return;
        try {
            int id = 0;
            Camera.CameraInfo probe = new Camera.CameraInfo();
            for (; id < Camera.getNumberOfCameras(); id++) {
                Camera.getCameraInfo(id, probe);
                if (probe.facing == (frontFacing
                        ? Camera.CameraInfo.CAMERA_FACING_FRONT
                        : Camera.CameraInfo.CAMERA_FACING_BACK)) break;
            }
            // Fall back to the first camera when none faces the requested way.
            if (id >= Camera.getNumberOfCameras()) id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            int maximumWidth = profile == 0 ? 1920 : 1280;
            int maximumHeight = profile == 0 ? 1080 : 720;
            Camera.Size selected = null;
            // Picks the largest area within the profile cap, e.g. with a 1280×720 cap and sizes
            // 1920×1080, 1280×720 and 960×720 it takes 1280×720 (921600 > 691200 pixels).
            for (Camera.Size item : parameters.getSupportedPreviewSizes())
                if (item.width <= maximumWidth && item.height <= maximumHeight &&
                        (selected == null || item.width * item.height > selected.width * selected.height))
                    selected = item;
            if (selected == null) throw new IOException("Compatible preview unavailable");
            width = selected.width; height = selected.height;
            parameters.setPreviewSize(width, height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            // Ranges are in thousandths of fps; the narrowest one containing the target wins, e.g.
            // for 30000 [30000,30000] beats [15000,30000].
            int target = profile == 2 ? 15000 : 30000;
            int[] range = null;
            for (int[] item : parameters.getSupportedPreviewFpsRange()) {
                if (item[0] <= target && item[1] >= target &&
                        (range == null || item[1] - item[0] < range[1] - range[0])) range = item;
            }
            if (range != null) parameters.setPreviewFpsRange(range[0], range[1]);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            try {
                // If the recording hint or the whole set is rejected, only size and format are
                // reapplied, dropping the fps range and focus mode.
                parameters.setRecordingHint(true); camera.setParameters(parameters);
            } catch (RuntimeException rejected) {
                parameters = camera.getParameters(); parameters.setPreviewSize(width, height);
                parameters.setPreviewFormat(ImageFormat.NV21); camera.setParameters(parameters);
            }
            // cameraInfo must be set before orient() reads it, and loadTools() must reset the
            // console's capabilities before applyTools() uses them.
            cameraInfo = info; orient(); loadTools(); applyTools();
            camera.setPreviewTexture(preview.getSurfaceTexture());
            camera.setPreviewCallbackWithBuffer(this::frame);
            // Frames are delivered only into queued buffers; each holds one NV21 image, w×h×3/2
            // bytes, e.g. 1382400 for 1280×720.
            for (int index = 0; index < 3; index++)
                camera.addCallbackBuffer(new byte[width * height * 3 / 2]);
            camera.startPreview(); labels();
        } catch (Exception failure) {
            // Any failure leaves no camera open and shows the exception message.
            close(); status.setText(failure.getMessage());
        }
    }

    private void orient() {
        if (camera == null || cameraInfo == null) return;
        lastRotation = getWindowManager().getDefaultDisplay().getRotation();
        // The computed angle serves both as the rotation header on frames and, mirrored for the
        // front camera, as the display orientation, e.g. 90 becomes 270.
        angle = CameraGeometry.streamRotation(cameraInfo.orientation, lastRotation * 90,
                cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        camera.setDisplayOrientation(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - angle) % 360 : angle);
        // A 90 or 270 degree rotation swaps the image's on-screen width and height.
        int displayedWidth = angle % 180 == 0 ? width : height;
        int displayedHeight = angle % 180 == 0 ? height : width;
        console.setImageAspect(displayedWidth, displayedHeight);
        if (displayedWidth <= 0 || displayedHeight <= 0 || preview.getWidth() <= 0 || preview.getHeight() <= 0)
            return;
        // Fits the image inside the view and centres it, e.g. view 1000×1000 and image 1280×720:
        // scale 0.78125 gives factors 1.0 by 0.5625.
        float scale = Math.min(preview.getWidth() / (float) displayedWidth,
                preview.getHeight() / (float) displayedHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(displayedWidth * scale / preview.getWidth(),
                displayedHeight * scale / preview.getHeight(),
                preview.getWidth() / 2f, preview.getHeight() / 2f);
        preview.setTransform(matrix);
    }

    @SuppressWarnings("deprecation")
    private void loadTools() {
        Camera.Parameters p = camera.getParameters();
        // Zoom ratios are in hundredths, so a largest ratio of 400 gives a maximum of 4.0×.
        console.setMaxZoom(p.isZoomSupported()
                ? p.getZoomRatios().get(p.getMaxZoom()) / 100f : 1f);
        console.setZoom(Math.min(console.getZoom(), console.getMaxZoom()));
        boolean torch = p.getSupportedFlashModes() != null &&
                p.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH);
        boolean night = p.getMaxExposureCompensation() > 0 || (p.getSupportedSceneModes() != null &&
                p.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_NIGHT));
        // The torch is reset on every open; night stays only if the new camera supports it.
        console.setHasTorch(torch); console.setHasNight(night); console.setTorch(false);
        if (!console.getHasNight()) console.setNight(false);
    }

    @SuppressWarnings("deprecation")
    private void applyTools() {
        if (camera == null) return;
        try {
            Camera.Parameters p = camera.getParameters();
            if (p.isZoomSupported()) {
                // Chooses the ratio nearest the requested zoom, keeping the lower index on ties,
                // e.g. ratios 100, 150, 200 with zoom 1.7 give index 1.
                int best = 0;
                for (int i = 1; i <= p.getMaxZoom(); i++)
                    if (Math.abs(p.getZoomRatios().get(i) - console.getZoom() * 100f) <
                            Math.abs(p.getZoomRatios().get(best) - console.getZoom() * 100f)) best = i;
                p.setZoom(best);
            }
            boolean scene = p.getSupportedSceneModes() != null &&
                    p.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_NIGHT);
            // The night scene is used only with the torch off; otherwise AUTO is restored where
            // supported.
            boolean sceneNight = scene && console.getNight() && !console.getTorch();
            if (sceneNight) p.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
            else if (scene && p.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_AUTO))
                p.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            if (console.getHasTorch()) p.setFlashMode(console.getTorch()
                    ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            // round(1/step) steps is about +1 EV, capped at the maximum, e.g. step 0.333 gives 3;
            // applied only when night is on without the night scene, else reset to 0.
            if (p.getMaxExposureCompensation() > 0 && p.getExposureCompensationStep() > 0f)
                p.setExposureCompensation(console.getNight() && !sceneNight
                        ? Math.min(p.getMaxExposureCompensation(),
                        Math.round(1f / p.getExposureCompensationStep())) : 0);
            camera.setParameters(p);
        } catch (RuntimeException failure) {
            status.setText(t("La cámara rechazó el ajuste.", "Camera rejected that setting."));
        }
    }

    private void recycle(Camera source, byte[] data) {
        // Buffers go back on the UI thread and only to the camera that produced them.
        runOnUiThread(() -> {
            if (camera == source) try { source.addCallbackBuffer(data); }
            catch (RuntimeException ignored) { }
        });
    }

    @SuppressWarnings("deprecation")
    private void frame(byte[] data, Camera source) {
        long now = android.os.SystemClock.elapsedRealtime();
        // Pace frames by the measured round-trip latency, one upload at a time.
        long minimum = (long) Math.max(profile == 2 ? 66d : 33d, Math.min(150d, latency * 0.8d));
        if (data == null) return;
        // A skipped frame returns its buffer at once so the camera keeps filling it.
        if (!armed || now - lastFrameAt < minimum ||
                !inFlight.compareAndSet(false, true)) {
            recycle(source, data); return;
        }
        lastFrameAt = now;
        // Size, angle and epoch are captured now since the UI thread may change them before the
        // task runs.
        int liveWidth = width, liveHeight = height, liveAngle = angle;
        final int generation = epoch;
        sender.execute(() -> {
            boolean recycled = false;
            try {
                if (generation != epoch) return;
                long startedAt = android.os.SystemClock.elapsedRealtime();
                java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
                // JPEG quality drops as latency rises: 84, then 74 above 55 ms, then 65 above 100
                // ms.
                int quality = latency > 100d ? 65 : latency > 55d ? 74 : 84;
                new YuvImage(data, ImageFormat.NV21, liveWidth, liveHeight, null)
                        .compressToJpeg(new Rect(0, 0, liveWidth, liveHeight), quality, output);
                // The buffer is returned right after compression so the camera can reuse it during
                // the upload.
                recycle(source, data); recycled = true;
                if (generation != epoch) return;
                byte[] frame = output.toByteArray();
                if (frame.length > 2_500_000) throw new IOException("Frame too large; choose 720p");
                JSONObject response = new JSONObject(post("/cam/frame", "image/jpeg", frame, liveAngle));
                long done = android.os.SystemClock.elapsedRealtime();
                // Averages with weight 0.2 for the new sample, e.g. 33 ms and an 83 ms upload give
                // 43 ms.
                latency = latency * 0.8d + (done - startedAt) * 0.2d;
                frames++; bytesSent += frame.length;
                // Statistics refresh once a second has passed, e.g. 15 frames totalling 500000
                // bytes over 1000 ms give 15 fps and 4.0 Mb/s.
                if (done - statsAt >= 1000) {
                    fps = frames * 1000d / (done - statsAt);
                    mbps = bytesSent * 8d / (done - statsAt) / 1000d;
                    statsAt = done; frames = 0; bytesSent = 0;
                }
                runOnUiThread(() -> {
                    if (generation != epoch) return;
                    onAir = response.optBoolean("air");
                    recording = response.optBoolean("recording");
                    labels();
                });
            } catch (Exception failure) {
                // Errors are shown only when they belong to the current epoch.
                runOnUiThread(() -> {
                    if (generation == epoch) status.setText(
                            t("Señal interrumpida: ", "Signal interrupted: ") + failure.getMessage());
                });
            } finally {
                // Covers every early return or exception before the buffer was recycled, and
                // always releases the in-flight slot.
                if (!recycled) recycle(source, data);
                inFlight.set(false);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void close() {
        if (camera == null) return;
        // The callback is detached before release so no further frames arrive for the released
        // camera.
        camera.setPreviewCallbackWithBuffer(null); camera.release();
        camera = null;
    }

    protected void onDestroy() {
        // videoLoop is closed and the sender stops accepting tasks; already queued tasks may still
        // run.
        if (videoLoop != null) videoLoop.close();
        sender.shutdown();
        super.onDestroy();
    }

    protected void onPause() {
        ((DisplayManager) getSystemService(DISPLAY_SERVICE))
                .unregisterDisplayListener(orientationListener);
        // Disarming first queues the end-of-stream post before the camera is released.
        disarm(); close(); super.onPause();
    }

    protected void onResume() {
        super.onResume();
        ((DisplayManager) getSystemService(DISPLAY_SERVICE))
                .registerDisplayListener(orientationListener, null);
        start();
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) { start(); }

    /**
     * Returning true lets the view release the SurfaceTexture itself once the camera is closed.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { close(); return true; }

    /**
     * A resized view needs a new fit transform for the same image aspect.
     */
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { orient(); }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
}
