/*
 * Wraps either an SRT or an RTSP video-only client, chosen by the spec's protocol field, so
 * callers can start, send and close without knowing which one is active. Only one of the two
 * clients is built; the other stays null and its calls are skipped. start hands the codec
 * parameter sets to the client and connects, then send forwards each encoded frame.
 */
package net.mibenia.remote

import android.media.MediaCodec
import com.pedro.common.ConnectChecker
import com.pedro.rtsp.rtsp.Protocol
import com.pedro.rtsp.rtsp.RtspClient
import com.pedro.srt.srt.SrtClient
import com.pedro.srt.srt.packets.control.handshake.EncryptionType
import java.net.URI
import java.nio.ByteBuffer
import org.json.JSONObject

/** Thin protocol adapter over a video-only SRT or RTSP client. */
class ThunderVideoSender(
    spec: JSONObject,
    pairedHost: String,
    listener: ConnectChecker,
    latencyMs: Int,
) {
    private val endpoint = spec.getString("endpoint")

    init {
        val protocol = spec.getString("protocol")
        // Construction fails with IllegalArgumentException unless the protocol is srt or rtsp and
        // the endpoint URI uses that scheme and points at the paired host. This check runs before
        // the client fields below are built, since initializers execute in declaration order.
        require(protocol in setOf("srt", "rtsp") &&
            URI(endpoint).scheme == protocol &&
            URI(endpoint).host == pairedHost)
    }

    private val srt = if (spec.getString("protocol") == "srt")
        SrtClient(listener).apply {
            setOnlyVideo(true)
            resizeCache(8)
            setLogs(false)
            setLatency(latencyMs)
            setPassphrase(spec.getString("passphrase"), EncryptionType.AES128)
        } else null
    private val rtsp = if (spec.getString("protocol") == "rtsp")
        RtspClient(listener).apply {
            setOnlyVideo(true)
            resizeCache(8)
            setLogs(false)
            setProtocol(Protocol.TCP)
            setAuthorization(spec.getString("user"), spec.getString("password"))
        } else null

    fun start(sps: ByteBuffer, pps: ByteBuffer?) {
        srt?.apply { setVideoInfo(sps, pps, null); connect(endpoint) }
        rtsp?.apply { setVideoInfo(sps, pps, null); connect(endpoint) }
    }

    fun send(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        srt?.sendVideo(buffer, info)
        rtsp?.sendVideo(buffer, info)
    }

    val droppedFrames: Long get() = srt?.droppedVideoFrames ?: 0L
    val reportedLoss: Int get() = srt?.packetsLost ?: 0
    /**
     * RTSP has no drop or loss counters here, so those read 0; congestion is checked on whichever
     * client exists.
     */
    fun congested(): Boolean = srt?.hasCongestion(20f) ?: rtsp?.hasCongestion(20f) ?: false

    fun close() {
        srt?.disconnect()
        rtsp?.disconnect()
    }
}
