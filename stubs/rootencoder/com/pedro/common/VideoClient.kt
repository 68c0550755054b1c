// Stand-in part for RootEncoder (not served by Maven Central): the bounded frame queue and sender
// thread that this folder's RtspClient and SrtClient share. Written from this app's callers.
package com.pedro.common

import android.media.MediaCodec
import android.util.Log
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Queues copies of encoded H.264 frames and writes them out on its own thread once connected. */
abstract class VideoClient(protected val connectChecker: ConnectChecker) {
    protected class Frame(val data: ByteArray, val timeUs: Long)
    /** Thrown by [open] when the server refuses the credentials. */
    protected class AuthException : IOException("Authentication refused")

    private var capacity = 60
    @Volatile private var cache = LinkedBlockingQueue<Frame>(capacity)
    @Volatile private var running = false
    private var logs = true
    protected var sps: ByteArray? = null
    protected var pps: ByteArray? = null
    var droppedVideoFrames = 0L
        private set

    /** No audio is ever sent, so this changes nothing. */
    fun setOnlyVideo(onlyVideo: Boolean) { }
    fun setLogs(enabled: Boolean) { logs = enabled }
    fun resizeCache(size: Int) { capacity = size; cache = LinkedBlockingQueue(size) }
    fun setVideoInfo(sps: ByteBuffer, pps: ByteBuffer?, vps: ByteBuffer?) {
        this.sps = nalUnits(copy(sps)).firstOrNull()
        this.pps = pps?.let { nalUnits(copy(it)).firstOrNull() }
    }
    fun hasCongestion(percent: Float): Boolean = cache.size >= capacity * percent / 100f

    /** Queues a copy of the frame; a frame that finds the queue full is dropped and counted. */
    fun sendVideo(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (!running) return
        val data = ByteArray(info.size)
        buffer.duplicate().apply { limit(info.offset + info.size); position(info.offset) }.get(data)
        if (!cache.offer(Frame(data, info.presentationTimeUs))) droppedVideoFrames++
    }

    fun connect(url: String) {
        if (running) return
        running = true
        cache.clear()
        thread(name = javaClass.simpleName) {
            var opened = false
            try {
                open(url)
                opened = true
                log("connected to $url")
                connectChecker.onConnectionSuccess()
                while (running) write(cache.poll(100, TimeUnit.MILLISECONDS) ?: continue)
            } catch (failure: Exception) {
                if (running) {
                    running = false
                    log("failed: $failure")
                    if (failure is AuthException) connectChecker.onAuthError()
                    else connectChecker.onConnectionFailed(failure.message ?: failure.toString())
                }
            } finally {
                runCatching { close() }
                if (opened && !running) connectChecker.onDisconnect()
            }
        }
    }

    /** Stops the sender thread, which closes the connection and reports the disconnection. */
    fun disconnect() {
        running = false
    }

    protected abstract fun open(url: String)
    protected abstract fun write(frame: Frame)
    protected abstract fun close()

    protected fun log(message: String) { if (logs) Log.i(javaClass.simpleName, message) }

    private fun copy(buffer: ByteBuffer) = ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }

    /** Splits Annex-B data at its 00 00 01 start codes; data without any is one unit. */
    protected fun nalUnits(data: ByteArray): List<ByteArray> {
        val starts = ArrayList<Int>()
        var i = 0
        while (i + 2 < data.size) {
            if (data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 1) { starts += i + 3; i += 3 } else i++
        }
        if (starts.isEmpty()) return if (data.isEmpty()) emptyList() else listOf(data)
        return starts.mapIndexed { n, start ->
            var end = if (n + 1 < starts.size) starts[n + 1] - 3 else data.size
            while (end > start && data[end - 1].toInt() == 0) end--
            data.copyOfRange(start, end)
        }.filter { it.isNotEmpty() }
    }
}
