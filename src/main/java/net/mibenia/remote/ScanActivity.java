/*
 * Shows a camera preview, scans it for a pairing QR code and returns that code to the caller as
 * the "pair" extra with RESULT_OK. onCreate builds the layout and asks for camera permission.
 * start() opens the camera only once permission is granted and the texture is available, so it is
 * called from onResume, the permission result and the surface callback, and it returns early when
 * anything is missing. Preview frames cycle through three reused buffers and go to one worker
 * thread for decoding, and each buffer is handed back to the camera on the UI thread. stop()
 * releases the camera on pause or when the surface is lost.
 */
package net.mibenia.remote;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.TextureView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ScanActivity extends Activity implements TextureView.SurfaceTextureListener {
  /**
   * Set while a frame is being decoded, so at most one decode runs; the worker clears it in its
   * finally block.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private boolean english;
  private Camera camera;
  private TextureView preview;
  private TextView message;
  /**
   * Volatile because the camera callback and the worker both read it; once true, no new decode
   * starts and no second result is set.
   */
  private volatile boolean finished;
  private long last;
  /**
   * Preview size chosen in start(), which is also the size of the callback buffers.
   */
  private int width;
  private int height;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    english = getIntent().getBooleanExtra("english", false);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xFF101115);
    root.setPadding(18, 40, 18, 25);
    message = new TextView(this); message.setTextColor(0xFFFFFFFF); message.setTextSize(18);
    message.setText(english ? "Scan the Thunder QR code.\nKeep the entire code in view and hold steady." : "Escanea el QR de Thunder.\nMantén el código completo a la vista y el teléfono estable.");
    root.addView(message);
    preview = new TextureView(this); preview.setSurfaceTextureListener(this);
    // Width -1 with height 0 and weight 1 makes the preview fill the space between the message and
    // the button.
    root.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));
    Button cancel = new Button(this); cancel.setText(english ? "Cancel" : "Cancelar");
    cancel.setOnClickListener(v -> finish()); root.addView(cancel); setContentView(root);
    // Request code 33 is matched in onRequestPermissionsResult; if permission is already held,
    // onResume or the surface callback starts the camera.
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.CAMERA}, 33);
  }

  private void start() {
    // Makes repeated calls harmless: it stops when done, already open, the texture is not ready or
    // permission is missing.
    if (finished || camera != null || !preview.isAvailable() || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
    try {
      camera = Camera.open(); Camera.Parameters params = camera.getParameters(); Camera.Size best = null;
      for (Camera.Size size : params.getSupportedPreviewSizes()) {
        // Keeps the largest area within 1280x960: with 1920x1080, 1280x720 and 640x480 offered,
        // 1920x1080 is too big and 1280x720 (921600 px) beats 640x480 (307200 px).
        if (size.width <= 1280 && size.height <= 960 && (best == null || size.width * size.height > best.width * best.height)) best = size;
      }
      if (best == null) best = params.getPreviewSize();
      width = best.width; height = best.height; params.setPreviewSize(width, height); params.setPreviewFormat(ImageFormat.NV21);
      if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      camera.setParameters(params);
      Camera.CameraInfo info = new Camera.CameraInfo(); Camera.getCameraInfo(0, info);
      int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
      // Example: sensor orientation 90 and display rotation 1 (90 degrees) give (90 - 90 + 360) %
      // 360 = 0.
      camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
      camera.setPreviewTexture(preview.getSurfaceTexture());
      // Frames are decoded at most every 250 ms, one at a time; skipped frames hand their buffer straight back.
      camera.setPreviewCallbackWithBuffer((data, source) -> {
        // Width and height are copied now, so the decode uses the size this buffer was filled at.
        long now = SystemClock.elapsedRealtime(); if (finished || now - last < 250 || !busy.compareAndSet(false, true)) { source.addCallbackBuffer(data); return; } last = now; int cameraWidth = width; int cameraHeight = height;
        worker.execute(() -> {
          try {
            String pair = ThunderQrReader.scan(data, cameraWidth, cameraHeight);
            runOnUiThread(() -> { if (pair != null && !finished) { finished = true; setResult(RESULT_OK, new Intent().putExtra("pair", pair)); finish(); } });
          } catch (Exception ignored) {
          } finally {
            // The buffer goes back only if this same camera is still open; after stop() it is
            // dropped.
            runOnUiThread(() -> { try { if (camera == source) source.addCallbackBuffer(data); } catch (Exception ignored) { } });
            busy.set(false);
          }
        });
      });
      // NV21 uses width*height luminance bytes plus half that again for chroma, so 1280x720 needs
      // 1382400 bytes.
      for (int index = 0; index < 3; index++) camera.addCallbackBuffer(new byte[width * height * 3 / 2]);
      camera.startPreview();
    } catch (Exception error) { stop(); message.setText((english ? "Camera unavailable: " : "Cámara no disponible: ") + error.getMessage()); }
  }

  private void stop() {
    // The callback is cleared before release so no more frames enter the decode path.
    if (camera != null) { camera.setPreviewCallbackWithBuffer(null); camera.release(); camera = null; }
  }
  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
    super.onRequestPermissionsResult(code, permissions, grants);
    // Any other outcome, such as an empty grants array from a cancelled request, shows the access
    // hint.
    if (code == 33 && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) start();
    else message.setText(english ? "Allow camera access to scan." : "Permite el acceso a la cámara para escanear.");
  }
  @Override protected void onDestroy() { finished = true; worker.shutdown(); super.onDestroy(); }
  @Override protected void onPause() { stop(); super.onPause(); }
  @Override protected void onResume() { super.onResume(); start(); }
  @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) { start(); }
  @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }
  /**
   * Returning true lets the view release the SurfaceTexture itself.
   */
  @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { stop(); return true; }
  @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
}
