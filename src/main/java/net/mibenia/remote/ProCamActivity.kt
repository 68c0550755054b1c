package net.mibenia.remote

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.TextureView
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import com.pedro.common.ConnectChecker
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import org.json.JSONObject

/** The SRT / RTSP camera: H.264 from the camera to the endpoint that the PC names. */
@Suppress("DEPRECATION")
class ProCamActivity : Activity(), TextureView.SurfaceTextureListener, ConnectChecker {
    private lateinit var console: CamConsole
    private lateinit var preview: TextureView
    private lateinit var transmit: Button
    private var videoLoop: CameraLoop? = null
    private var origin = ""
    private var token = ""
    private var english = false
    private var camera: Camera? = null
    private var cameraInfo: Camera.CameraInfo? = null
    private var frontFacing = false
    private var width = 0
    private var height = 0
    private var angle = 0
    private var encoder: MediaCodec? = null
    private var colorFormat = 0
    private val freeInputs = ArrayDeque<Int>()
    private var sps: ByteBuffer? = null
    private var pps: ByteBuffer? = null
    private var spec: JSONObject? = null
    private var sender: ThunderVideoSender? = null
    private var health: SrtCameraHealth? = null
    private var sending = false
    @Volatile private var connected = false
    private var bitrate = 0
    private var ceiling = 0
    private var onAir = false
    private var recording = false
    /** Bumped on every stop, so replies to requests of an earlier send are dropped. */
    private var epoch = 0
    private val main = Handler(Looper.getMainLooper())
    private val network = Executors.newSingleThreadExecutor()
    private val control = Runnable { poll() }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        origin = intent.getStringExtra("origin") ?: ""
        token = intent.getStringExtra("token") ?: ""
        english = intent.getBooleanExtra("english", false)
        // The same check as CamActivity: no camera or network use without a valid token.
        if (origin.isEmpty() || !token.matches(Regex("[A-F0-9]{48}"))) {
            finish()
            return
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        console = CamConsole(this, english, "H.264")
        preview = TextureView(this)
        preview.surfaceTextureListener = this
        console.screen.addView(preview, 0, FrameLayout.LayoutParams(-1, -1))
        transmit = console.action("", 0xffa78bfa.toInt()) { if (sending) stop() else send() }
        videoLoop = CameraLoop(console, origin, token)
        console.action(console.text("Girar cámara", "Switch camera"), 0xffa78bfa.toInt()) {
            val wasSending = sending
            stop()
            frontFacing = !frontFacing
            close()
            start()
            if (wasSending) send()
        }
        console.action(console.text("Volver", "Return"), 0xffa78bfa.toInt()) { finish() }
        setContentView(console)
        labels()
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION)
    }

    private fun labels(message: String? = null) {
        videoLoop?.setSending(sending)
        console.sendingStyle(transmit, sending)
        console.signalStyle(onAir, recording)
        transmit.text = if (sending) console.text("Detener envío", "Stop sending") else console.text("Transmitir", "Send camera")
        val protocol = spec?.optString("protocol")?.uppercase() ?: "SRT / RTSP"
        val link = when {
            !sending -> console.text("detenido", "stopped")
            connected -> if (onAir) console.text("AL AIRE", "ON AIR") else console.text("conectado", "connected")
            else -> console.text("conectando…", "connecting…")
        }
        console.status.text = message ?: ("Thunder Cam · H.264 · $protocol · ${width}×$height · " +
            String.format(java.util.Locale.US, "%.1f Mb/s", bitrate / 1_000_000.0) + " · $link" +
            if (recording) " · ● REC" else "")
    }

    override fun onRequestPermissionsResult(code: Int, values: Array<out String>, grants: IntArray) {
        super.onRequestPermissionsResult(code, values, grants)
        if (code == PERMISSION && grants.isNotEmpty() && grants[0] == PackageManager.PERMISSION_GRANTED) start()
        else console.status.text = console.text("Permite la cámara para transmitir.", "Allow camera access to send video.")
    }

    private fun start() {
        if (camera != null || !preview.isAvailable ||
            checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        try {
            val info = Camera.CameraInfo()
            val wanted = if (frontFacing) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
            val id = (0 until Camera.getNumberOfCameras())
                .firstOrNull { Camera.getCameraInfo(it, info); info.facing == wanted } ?: 0
            Camera.getCameraInfo(id, info)
            val opened = Camera.open(id)
            camera = opened
            val parameters = opened.parameters
            val size = parameters.supportedPreviewSizes.filter { it.width <= 1280 && it.height <= 720 }
                .maxByOrNull { it.width * it.height } ?: throw IOException("Compatible preview unavailable")
            width = size.width
            height = size.height
            parameters.setPreviewSize(width, height)
            parameters.previewFormat = ImageFormat.NV21
            opened.parameters = parameters
            // The bitrate starts at 3 bits a pixel a second and may climb to 6.
            bitrate = width * height * 3
            ceiling = width * height * 6
            cameraInfo = info
            place()
            opened.setPreviewTexture(preview.surfaceTexture)
            opened.setPreviewCallbackWithBuffer(::frame)
            repeat(3) { opened.addCallbackBuffer(ByteArray(width * height * 3 / 2)) }
            opened.startPreview()
            labels()
        } catch (failure: Exception) {
            close()
            console.status.text = failure.message
        }
    }

    /** Turns the preview upright in the view and works out the rotation that the PC applies. */
    private fun place() {
        val info = cameraInfo ?: return
        val front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        val sensor = info.orientation
        val display = windowManager.defaultDisplay.rotation * 90
        angle = CameraGeometry.streamRotation(sensor, display, front)
        camera?.setDisplayOrientation(if (front) (360 - sensor) % 360 else sensor)
        console.setImageAspect(if (angle % 180 == 0) width else height, if (angle % 180 == 0) height else width)
        if (preview.width > 0 && preview.height > 0 && width > 0)
            preview.setTransform(CameraGeometry.textureTransform(preview.width, preview.height, width, height, sensor, display, front))
    }

    private fun send() {
        if (camera == null || sending) return
        sending = true
        connected = false
        labels()
        val generation = epoch
        network.execute {
            val reply = runCatching { request("POST", "/cam/stream") }
            runOnUiThread {
                if (generation != epoch) return@runOnUiThread
                try {
                    spec = reply.getOrThrow()
                    sender = newSender()
                    startEncoder()
                    health = SrtCameraHealth(SystemClock.elapsedRealtime())
                    main.postDelayed(control, 1_000L)
                    labels()
                } catch (refused: Exception) {
                    // Nothing went out, so the PC is not told of an end.
                    sending = false
                    stop()
                    labels(console.text("El PC rechazó el envío: ", "The PC refused the stream: ") +
                        (if (refused is IllegalArgumentException) console.text("destino fuera del PC enlazado", "endpoint is not the paired PC") else refused.message))
                }
            }
        }
    }

    /** H.264 encoder fed through its input buffers; its SPS and PPS start the sender. */
    private fun startEncoder() {
        val format = MediaFormat.createVideoFormat(AVC, width, height)
        val codecInfo = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .firstOrNull { it.isEncoder && it.supportedTypes.any { type -> type.equals(AVC, true) } }
            ?: throw IOException(console.text("No hay codificador H.264", "No H.264 encoder"))
        colorFormat = codecInfo.getCapabilitiesForType(AVC).colorFormats
            .firstOrNull { it == SEMI_PLANAR || it == PLANAR } ?: throw IOException("No YUV420 input")
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
        val codec = MediaCodec.createByCodecName(codecInfo.name)
        // Callbacks still queued for an encoder that stop() released are dropped.
        codec.setCallback(object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) { if (codec === encoder) freeInputs.addLast(index) }
            override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                if (codec !== encoder) return
                val buffer = codec.getOutputBuffer(index)
                if (buffer != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0)
                    sender?.send(buffer, info)
                codec.releaseOutputBuffer(index, false)
            }
            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                if (codec !== encoder) return
                sps = format.getByteBuffer("csd-0")
                pps = format.getByteBuffer("csd-1")
                startSender()
            }
            override fun onError(codec: MediaCodec, error: MediaCodec.CodecException) {
                if (codec !== encoder) return
                stop()
                labels(error.message)
            }
        }, main)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        encoder = codec
        codec.start()
    }

    /** Copies an NV21 frame into a free input buffer, with the chroma order the encoder wants. */
    private fun frame(data: ByteArray?, source: Camera) {
        val codec = encoder
        if (data != null && codec != null && freeInputs.isNotEmpty()) {
            val index = freeInputs.removeFirst()
            val input = codec.getInputBuffer(index)
            val pixels = width * height
            if (input != null && input.capacity() >= pixels * 3 / 2) {
                input.clear()
                input.put(data, 0, pixels)
                if (colorFormat == SEMI_PLANAR) {
                    for (i in pixels until pixels * 3 / 2 step 2) { input.put(data[i + 1]); input.put(data[i]) }
                } else {
                    for (i in pixels until pixels * 3 / 2 step 2) input.put(data[i + 1])
                    for (i in pixels until pixels * 3 / 2 step 2) input.put(data[i])
                }
                codec.queueInputBuffer(index, 0, pixels * 3 / 2, SystemClock.elapsedRealtimeNanos() / 1000, 0)
            } else freeInputs.addFirst(index)
        }
        if (data != null && camera == source) source.addCallbackBuffer(data)
    }

    /** One control request a second: the PC's reply feeds the health policy, which is applied. */
    private fun poll() {
        if (!sending) return
        val generation = epoch
        network.execute {
            val reply = runCatching { request("GET", "/cam/stream") }
            runOnUiThread {
                if (generation != epoch || !sending) return@runOnUiThread
                val now = SystemClock.elapsedRealtime()
                val status = reply.getOrNull()
                val policy = health ?: return@runOnUiThread
                if (status == null) {
                    if (policy.controlTimedOut(now)) {
                        stop()
                        labels(console.text("El PC dejó de responder; envío detenido.", "The PC stopped answering; sending stopped."))
                        return@runOnUiThread
                    }
                } else {
                    onAir = status.optBoolean("air")
                    recording = status.optBoolean("recording")
                    val link = sender ?: return@runOnUiThread
                    val sample = policy.sample(now, status.optBoolean("receiving"), connected, link.congested(),
                        link.droppedFrames, link.reportedLoss, bitrate, ceiling)
                    apply(sample)
                    labels()
                }
                main.postDelayed(control, 1_000L)
            }
        }
    }

    private fun apply(sample: SrtCameraHealth.Sample) {
        val codec = encoder ?: return
        if (sample.bitrate != bitrate) {
            bitrate = sample.bitrate
            codec.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate) })
        }
        if (sample.keyframe) codec.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
        if (sample.reconnect) {
            sender?.close()
            connected = false
            sender = newSender()
            startSender()
        }
    }

    /** A sender for the PC's spec, which must name the paired host; it starts once SPS and PPS are known. */
    private fun newSender() = ThunderVideoSender(spec!!, Uri.parse(origin).host ?: "", this, LATENCY_MS)

    private fun startSender() { sps?.let { sender?.start(it, pps) } }

    /** Closes the sender and the encoder and tells the PC that the camera stopped. */
    private fun stop() {
        epoch++
        main.removeCallbacks(control)
        sender?.close()
        sender = null
        encoder?.let { runCatching { it.stop() }; it.release() }
        encoder = null
        freeInputs.clear()
        connected = false
        if (sending && !network.isShutdown) network.execute { runCatching { request("POST", "/cam/end") } }
        sending = false
        onAir = false
        recording = false
        labels()
    }

    /** A request to the PC with the bearer token; a refusal raises its "error" text. */
    private fun request(method: String, path: String): JSONObject {
        val connection = URL(origin + path).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 1400
            connection.readTimeout = 2500
            connection.requestMethod = method
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("X-Thunder-Rotation", angle.toString())
            if (method == "POST") {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write("{}".toByteArray()) }
            }
            val code = connection.responseCode
            val body = (if (code == 200) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            // A refusal whose body is missing or not JSON keeps "HTTP <code>" as its message.
            val reply = when {
                body.isBlank() -> JSONObject()
                code == 200 -> JSONObject(body)
                else -> runCatching { JSONObject(body) }.getOrDefault(JSONObject())
            }
            if (code != 200) throw IOException(reply.optString("error", "HTTP $code"))
            return reply
        } finally {
            connection.disconnect()
        }
    }

    private fun close() {
        val opened = camera ?: return
        opened.setPreviewCallbackWithBuffer(null)
        opened.release()
        camera = null
    }

    override fun onConnectionSuccess() { connected = true; runOnUiThread { if (sending) labels() } }
    override fun onConnectionFailed(reason: String) {
        connected = false
        runOnUiThread { if (sending) labels(console.text("Conexión fallida: ", "Connection failed: ") + reason) }
    }
    override fun onDisconnect() { connected = false }
    override fun onAuthError() {
        connected = false
        runOnUiThread { if (sending) labels(console.text("El PC rechazó la autenticación.", "The PC refused the credentials.")) }
    }

    override fun onResume() {
        super.onResume()
        start()
    }

    override fun onPause() {
        stop()
        close()
        super.onPause()
    }

    override fun onDestroy() {
        videoLoop?.close()
        network.shutdown()
        super.onDestroy()
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = start()
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = place()
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean { close(); return true }
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) { }

    private companion object {
        const val PERMISSION = 7
        const val AVC = MediaFormat.MIMETYPE_VIDEO_AVC
        const val SEMI_PLANAR = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
        const val PLANAR = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
        const val LATENCY_MS = 120
    }
}
