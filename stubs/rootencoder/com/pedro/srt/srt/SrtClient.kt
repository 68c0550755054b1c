// Plain stand-in for RootEncoder's SrtClient (RootEncoder is not served by Maven Central). Real SRT
// (handshake, AES key exchange, loss reports) is not done here: this client sends the stream to
// srt://host:port as plain UDP datagrams of at most 1316 bytes of Annex-B H.264, SPS and PPS first.
// The latency and the passphrase are kept but not applied on the wire, and no receiver reports
// reach it, so packetsLost stays 0.
package com.pedro.srt.srt

import com.pedro.common.ConnectChecker
import com.pedro.common.VideoClient
import com.pedro.srt.srt.packets.control.handshake.EncryptionType
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.URI

class SrtClient(connectChecker: ConnectChecker) : VideoClient(connectChecker) {
    private var socket: DatagramSocket? = null
    private var latency = 0
    private var passphrase = ""
    val packetsLost = 0

    fun setLatency(latency: Int) { this.latency = latency }

    fun setPassphrase(passphrase: String, type: EncryptionType) { this.passphrase = passphrase }

    override fun open(url: String) {
        val uri = URI(url)
        if (uri.scheme != "srt" || uri.host == null || uri.port == -1) throw IOException("Not an SRT URL: $url")
        socket = DatagramSocket().apply { connect(InetSocketAddress(uri.host, uri.port)) }
        send(annexB(listOfNotNull(sps, pps)))
    }

    override fun write(frame: Frame) = send(annexB(nalUnits(frame.data)))

    private fun annexB(units: List<ByteArray>) = ByteArrayOutputStream().apply {
        units.forEach { write(byteArrayOf(0, 0, 0, 1)); write(it) }
    }.toByteArray()

    private fun send(data: ByteArray) {
        val socket = socket ?: return
        for (offset in data.indices step 1316)
            socket.send(DatagramPacket(data, offset, minOf(1316, data.size - offset)))
    }

    override fun close() {
        socket?.close()
        socket = null
    }
}
