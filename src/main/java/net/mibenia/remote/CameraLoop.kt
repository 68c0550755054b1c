/*
 * Drives one button that starts, stops and shows a PC-side 60-second video loop recording through
 * HTTP requests to /cam/loop. setSending gates everything: while sending, refresh polls on the
 * main-looper handler, runs each request on a single worker thread and posts the result back to
 * the main thread. There the state fields are updated and draw repaints the button. The waiting
 * flag allows only one request in flight at a time. close stops polling and shuts down the worker.
 */
package net.mibenia.remote

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/** Video-loop control button backed by the PC's /cam/loop endpoint. */
class CameraLoop(
    private val console: CamConsole,
    private val origin: String,
    private val token: String,
) {
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val button = console.action("Video Loop · 60 s", 0xFFB59AF9.toInt()) {
        // Clicks are ignored while a request is pending or while not sending; recording or
        // preparing sends stop, and any other state sends start.
        if (!waiting && sending) refresh(if (state == "recording" || state == "preparing") "stop" else "start")
    }
    private var state = "idle"
    private var seconds = 0
    private var sending = false
    private var waiting = false
    private var supported = true
    private var closed = false
    private val poll = Runnable { refresh(null) }

    init { draw() }

    fun setSending(value: Boolean) {
        if (closed || sending == value) return
        sending = value
        main.removeCallbacks(poll)
        // Polling restarts immediately when sending begins; when sending ends, the removed
        // callback stops the loop.
        if (sending && supported && !waiting) main.post(poll)
        draw()
    }

    /** Reflects the current loop state on the button. */
    private fun draw() {
        // The button is disabled during saving or busy, while a request is pending, or after the
        // PC is marked unsupported.
        button.isEnabled = supported && sending && !waiting &&
            state !in listOf("saving", "busy")
        button.text = when {
            !supported -> console.text("Video Loop · actualiza la PC", "Video Loop · update PC")
            state == "recording" ->
                console.text("■ Guardar loop", "■ Save loop") + " · $seconds / 60 s"
            state == "preparing" -> console.text("Cancelar preparación", "Cancel preparation")
            state == "saving" -> console.text("Guardando loop…", "Saving loop…")
            state == "busy" -> console.text("Loop ocupado", "Recorder in use")
            state == "saved" -> console.text("✓ En Fondos · nuevo loop", "✓ In Backgrounds · new loop")
            else -> "● Video Loop · 60 s"
        }
    }

    /** Polls with no operation; a start/stop operation is posted as JSON. */
    private fun refresh(operation: String?) {
        // Only one request runs at a time: waiting blocks both polls and clicks until the result
        // is posted back.
        if (closed || !sending || waiting || !supported) return
        waiting = true
        main.removeCallbacks(poll)
        // Redraws at once so the button disables before the network reply arrives.
        if (operation != null) draw()
        worker.execute {
            val result = runCatching {
                val connection = URL("$origin/cam/loop")
                    .openConnection(Proxy.NO_PROXY) as HttpURLConnection
                try {
                    connection.connectTimeout = 1800
                    connection.readTimeout = 2500
                    connection.instanceFollowRedirects = false
                    connection.setRequestProperty("Authorization", "Bearer $token")
                    if (operation != null) {
                        connection.requestMethod = "POST"
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.outputStream.use { body ->
                            body.write(JSONObject().put("operation", operation)
                                .toString().toByteArray())
                        }
                    }
                    val code = connection.responseCode
                    // Non-200 bodies come from the error stream, which may be null; a missing body,
                    // or a non-200 body that is not JSON, becomes an empty JSON object.
                    val stream = if (code == 200) connection.inputStream else connection.errorStream
                    val response = stream?.bufferedReader()?.use {
                        val text = it.readText()
                        if (code == 200) JSONObject(text)
                        else runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                    } ?: JSONObject()
                    code to response
                } finally {
                    connection.disconnect()
                }
            }
            main.post {
                if (closed) return@post
                waiting = false
                result.getOrNull()?.let { (code, response) ->
                    if (code == 403 || code == 404) supported = false
                    if (code == 200) {
                        val newState = response.optString("state", "idle")
                        // The error toast appears on the transition into error, or on any user
                        // operation that returns error, so repeated polls do not repeat it.
                        if (newState == "error" && (state != "error" || operation != null)) {
                            Toast.makeText(console.context, response.optString("detail"),
                                Toast.LENGTH_LONG).show()
                        }
                        state = newState
                        // Seconds are clamped to the button's 0..60 display; a missing seconds
                        // field reads as 0.
                        seconds = response.optInt("seconds").coerceIn(0, 60)
                    } else if (operation != null) {
                        Toast.makeText(console.context,
                            response.optString("error", "HTTP $code"), Toast.LENGTH_LONG).show()
                    }
                }
                result.exceptionOrNull()?.let {
                    if (operation != null) Toast.makeText(console.context,
                        it.localizedMessage, Toast.LENGTH_LONG).show()
                }
                draw()
                // The next poll is scheduled one second after each reply, so polls run one after
                // another rather than at a fixed rate.
                if (sending && supported) main.postDelayed(poll, 1_000L)
            }
        }
    }

    fun close() {
        closed = true
        main.removeCallbacks(poll)
        // shutdownNow interrupts a running request; any result still posted afterwards is dropped
        // by the closed check.
        worker.shutdownNow()
    }
}
