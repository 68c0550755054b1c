// Stand-in for RootEncoder's RtspClient (RootEncoder is not served by Maven Central): a small
// working RTSP publisher, written from this app's callers. It announces one H.264 track, records
// with RTP interleaved on the RTSP connection, and answers Basic or Digest challenges.
package com.pedro.rtsp.rtsp

import android.util.Base64
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoClient
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import kotlin.random.Random

class RtspClient(connectChecker: ConnectChecker) : VideoClient(connectChecker) {
    private var protocol = Protocol.TCP
    private var user: String? = null
    private var password: String? = null
    private var socket: Socket? = null
    private lateinit var input: BufferedInputStream
    private lateinit var output: OutputStream
    private var cseq = 0
    private var session: String? = null
    private var challenge: Map<String, String>? = null
    private var url = ""
    private var sequence = Random.nextInt(0x10000)
    private val ssrc = Random.nextInt()

    /** TCP is the only transport: RTP goes interleaved on the RTSP connection. */
    fun setProtocol(protocol: Protocol) { this.protocol = protocol }

    fun setAuthorization(user: String?, password: String?) {
        this.user = user
        this.password = password
    }

    override fun open(url: String) {
        val uri = URI(url)
        if (uri.scheme != "rtsp" || uri.host == null) throw IOException("Not an RTSP URL: $url")
        this.url = url
        val socket = Socket().also { this.socket = it }
        socket.connect(InetSocketAddress(uri.host, if (uri.port == -1) 554 else uri.port), 5000)
        socket.soTimeout = 5000
        socket.tcpNoDelay = true
        input = BufferedInputStream(socket.getInputStream())
        output = socket.getOutputStream()
        request("OPTIONS", url)
        request("ANNOUNCE", url, "Content-Type: application/sdp\r\n", sdp(uri.host))
        session = request("SETUP", "$url/streamid=0",
            "Transport: RTP/AVP/TCP;unicast;interleaved=0-1;mode=record\r\n")["session"]?.substringBefore(';')?.trim()
        request("RECORD", url)
    }

    /**
     * The session description offers one H.264 video track and no audio track, whereas
     * RootEncoder's RtspClient can also announce audio and H.265 video.
     */
    private fun sdp(host: String): String {
        val sets = listOfNotNull(sps, pps).joinToString(",") { Base64.encodeToString(it, Base64.NO_WRAP) }
        val profile = sps?.takeIf { it.size >= 4 }?.let { "profile-level-id=%02X%02X%02X;".format(it[1], it[2], it[3]) } ?: ""
        return "v=0\r\no=- 0 0 IN IP4 $host\r\ns=Unnamed\r\nc=IN IP4 $host\r\nt=0 0\r\n" +
            "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" +
            "a=fmtp:96 packetization-mode=1;${profile}sprop-parameter-sets=$sets\r\na=control:streamid=0\r\n"
    }

    /** Sends one request, answering a 401 challenge once; returns the reply's headers. */
    private fun request(method: String, uri: String, headers: String = "", body: String = ""): Map<String, String> {
        while (true) {
            val text = StringBuilder("$method $uri RTSP/1.0\r\nCSeq: ${++cseq}\r\n")
            session?.let { text.append("Session: $it\r\n") }
            challenge?.let { text.append("Authorization: ${authorization(it, method, uri)}\r\n") }
            text.append(headers)
            if (body.isNotEmpty()) text.append("Content-Length: ${body.toByteArray().size}\r\n")
            text.append("\r\n").append(body)
            output.write(text.toString().toByteArray())
            output.flush()
            log("> $method $uri")
            val (code, reply) = response()
            log("< $code")
            if (code in 200..299) return reply
            if (code == 401 && challenge == null && user != null) {
                challenge = parseChallenge(reply["www-authenticate"] ?: throw AuthException())
                continue
            }
            if (code == 401) throw AuthException()
            throw IOException("$method refused: RTSP $code")
        }
    }

    private fun response(): Pair<Int, Map<String, String>> {
        val status = line()
        val code = status.split(' ').getOrNull(1)?.toIntOrNull() ?: throw IOException("Bad reply: $status")
        val headers = HashMap<String, String>()
        while (true) {
            val header = line()
            if (header.isEmpty()) break
            headers[header.substringBefore(':').trim().lowercase()] = header.substringAfter(':').trim()
        }
        repeat(headers["content-length"]?.toIntOrNull() ?: 0) { if (input.read() < 0) throw IOException("Connection closed") }
        return code to headers
    }

    private fun line(): String {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) throw IOException("Connection closed")
            if (b == '\n'.code) return bytes.toString("UTF-8").trimEnd('\r')
            bytes.write(b)
        }
    }

    private fun parseChallenge(header: String): Map<String, String> {
        val values = HashMap<String, String>()
        values["scheme"] = header.substringBefore(' ')
        Regex("(\\w+)=\"?([^\",]*)\"?").findAll(header.substringAfter(' ')).forEach { values[it.groupValues[1]] = it.groupValues[2] }
        return values
    }

    private fun authorization(challenge: Map<String, String>, method: String, uri: String): String {
        if (!challenge["scheme"].equals("Digest", true))
            return "Basic " + Base64.encodeToString("$user:$password".toByteArray(), Base64.NO_WRAP)
        val realm = challenge["realm"] ?: ""
        val nonce = challenge["nonce"] ?: ""
        val answer = md5("${md5("$user:$realm:$password")}:$nonce:${md5("$method:$uri")}")
        return "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", response=\"$answer\""
    }

    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Packs the frame into RTP: a NAL unit that fits goes whole, a larger one in FU-A fragments. */
    override fun write(frame: Frame) {
        val timestamp = (frame.timeUs * 90 / 1000).toInt()
        val units = nalUnits(frame.data)
        val packets = ByteArrayOutputStream()
        units.forEachIndexed { n, unit ->
            val last = n == units.size - 1
            if (unit.size <= MAX_PAYLOAD) { packet(packets, unit, timestamp, last); return@forEachIndexed }
            val indicator = (unit[0].toInt() and 0xE0) or 28
            var offset = 1
            while (offset < unit.size) {
                val end = minOf(unit.size, offset + MAX_PAYLOAD - 2)
                val header = (unit[0].toInt() and 0x1F) or (if (offset == 1) 0x80 else 0) or (if (end == unit.size) 0x40 else 0)
                packet(packets, byteArrayOf(indicator.toByte(), header.toByte()) + unit.copyOfRange(offset, end),
                    timestamp, last && end == unit.size)
                offset = end
            }
        }
        output.write(packets.toByteArray())
        output.flush()
    }

    private fun packet(out: ByteArrayOutputStream, payload: ByteArray, timestamp: Int, marker: Boolean) {
        val length = 12 + payload.size
        out.write('$'.code); out.write(0); out.write(length shr 8); out.write(length)
        out.write(0x80); out.write((if (marker) 0x80 else 0) or 96)
        sequence = (sequence + 1) and 0xFFFF
        out.write(sequence shr 8); out.write(sequence)
        for (value in intArrayOf(timestamp, ssrc)) for (shift in intArrayOf(24, 16, 8, 0)) out.write(value ushr shift)
        out.write(payload)
    }

    override fun close() {
        val socket = socket ?: return
        if (session != null) runCatching {
            output.write("TEARDOWN $url RTSP/1.0\r\nCSeq: ${++cseq}\r\nSession: $session\r\n\r\n".toByteArray())
            output.flush()
        }
        socket.close()
        this.socket = null
        session = null
    }

    private companion object {
        const val MAX_PAYLOAD = 1400
    }
}
