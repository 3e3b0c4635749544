/*
 * Holds one RTP payload with its sequence number and payload type.
 */
package com.example.sip

data class BufferedRtpPacket(
    val sequence: Int,
    val payloadType: Int,
    val payload: ByteArray
)
