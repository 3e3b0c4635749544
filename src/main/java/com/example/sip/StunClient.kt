/*
 * Finds the public address a NAT assigns to a UDP socket by sending one STUN binding request over
 * it and decoding the reply. discoverMappedAddress parses the server string, sends a 20-byte
 * request with a random transaction ID, waits for one datagram, and passes it to
 * parseBindingResponse. That method checks the type, cookie and transaction ID before it reads the
 * address attributes. Any exception on the way, including a receive timeout, gives null.
 */
package com.example.sip

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.random.Random

object StunClient {
    private const val STUN_BINDING_REQUEST = 0x0001
    private const val STUN_BINDING_RESPONSE = 0x0101
    private const val MAGIC_COOKIE = 0x2112A442

    private const val ATTR_MAPPED_ADDRESS = 0x0001
    private const val ATTR_XOR_MAPPED_ADDRESS = 0x0020

    /**
     * Sends a STUN binding request from the given [DatagramSocket] and returns the mapped (reflexive)
     * address reported by the STUN server, or null on any failure.
     *
     * This call sets a temporary timeout on the socket and then restores the previous one.
     * The socket is left open.
     */
    fun discoverMappedAddress(
        socket: DatagramSocket,
        stunServer: String,
        timeoutMs: Int = 650,
    ): StunMappedEndpoint? {
        // Splitting on the colon takes the host and port from "host:port". A blank host returns
        // null at once, and a missing or non-numeric port falls back to 19302.
        val (host, port) = stunServer.trim().split(":").let {
            val h = it.getOrNull(0)?.takeIf { s -> s.isNotBlank() } ?: return null
            val p = it.getOrNull(1)?.toIntOrNull() ?: 19302
            h to p
        }

        // The old timeout is read before it is changed so it can be restored afterwards. If
        // reading it fails, 1000 is restored instead.
        val previousTimeout = runCatching { socket.soTimeout }.getOrDefault(1000)
        val mapped = runCatching {
            val addresses = InetAddress.getAllByName(host)
            // The first IPv4 address among all resolved ones is preferred. If there is none, plain
            // resolution of the host is used.
            val targetIp = addresses.firstOrNull { it is Inet4Address } ?: InetAddress.getByName(host)
            val txId = ByteArray(12).also { Random.nextBytes(it) }
            // The request has a header only: type, a zero attribute length, the cookie, then the
            // 12-byte transaction ID, filling exactly 20 bytes.
            val req = ByteBuffer.allocate(20).apply {
                putShort(STUN_BINDING_REQUEST.toShort())
                putShort(0)
                putInt(MAGIC_COOKIE.toInt())
                put(txId)
            }.array()
            socket.soTimeout = timeoutMs
            val requestPacket = DatagramPacket(req, req.size, targetIp, port)
            socket.send(requestPacket)

            val buffer = ByteArray(512)
            val pkt = DatagramPacket(buffer, buffer.size)
            // This blocks for up to timeoutMs, and a timeout throws, which ends as null. Only the
            // first datagram is read, so an unrelated packet fails the transaction-ID check.
            socket.receive(pkt)

            parseBindingResponse(buffer, pkt.length, txId)
        }.getOrNull()
        // The old timeout is restored whether or not the exchange succeeded.
        runCatching { socket.soTimeout = previousTimeout }
        return mapped
    }

    /**
     * Returns the first IPv4 XOR-MAPPED-ADDRESS found, otherwise the last IPv4 MAPPED-ADDRESS
     * seen, otherwise null.
     */
    internal fun parseBindingResponse(data: ByteArray, length: Int, expectedTxId: ByteArray): StunMappedEndpoint? {
        if (length < 20) return null
        val buf = ByteBuffer.wrap(data, 0, length)
        val msgType = buf.short.toInt() and 0xFFFF
        val msgLen = buf.short.toInt() and 0xFFFF
        val cookie = buf.int
        if (msgType != STUN_BINDING_RESPONSE || cookie != MAGIC_COOKIE) return null

        val gotTxId = ByteArray(12).also { buf.get(it) }
        if (!gotTxId.contentEquals(expectedTxId)) return null

        // The end is clamped so that a header claiming more attribute bytes than were received
        // cannot read past length.
        var endAttrs = 20 + msgLen
        if (endAttrs > length) endAttrs = length

        var fallbackMapped: StunMappedEndpoint? = null
        while (buf.position() + 4 <= endAttrs) {
            val attrType = buf.short.toInt() and 0xFFFF
            val attrLen = buf.short.toInt() and 0xFFFF
            // A truncated attribute stops the loop, and whatever fallback was found so far is
            // returned.
            if (buf.position() + attrLen > endAttrs) break
            val posBefore = buf.position()
            if ((attrType == ATTR_XOR_MAPPED_ADDRESS || attrType == ATTR_MAPPED_ADDRESS) && attrLen >= 8) {
                buf.get() // reserved
                val family = buf.get().toInt() and 0xFF
                val port = buf.short.toInt() and 0xFFFF
                if (family == 0x01) { // IPv4
                    val ipInt = buf.int
                    if (attrType == ATTR_XOR_MAPPED_ADDRESS) {
                        // The port is XORed with the top 16 bits of the cookie, and the address
                        // with the whole cookie.
                        val decodedPort = port xor 0x2112
                        val decodedIpInt = ipInt xor MAGIC_COOKIE
                        return StunMappedEndpoint(intToIpv4(decodedIpInt), decodedPort)
                    }
                    fallbackMapped = StunMappedEndpoint(intToIpv4(ipInt), port)
                }
            }
            // Values are padded to 4-byte boundaries, so a length of 5 advances 8 bytes from the
            // value start, capped at endAttrs.
            val paddedLen = (attrLen + 3) and 0xFFFC
            buf.position((posBefore + paddedLen).coerceAtMost(endAttrs))
        }
        return fallbackMapped
    }

    /**
     * Bytes are taken most significant first; for example, 0xC0A80001 gives 192.168.0.1.
     */
    private fun intToIpv4(ip: Int): String {
        val a = (ip ushr 24) and 0xFF
        val b = (ip ushr 16) and 0xFF
        val c = (ip ushr 8) and 0xFF
        val d = ip and 0xFF
        return "$a.$b.$c.$d"
    }
}
