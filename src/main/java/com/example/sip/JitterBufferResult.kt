/*
 * Three possible outcomes: a wrapped BufferedRtpPacket, or one of two stateless singleton markers.
 */
package com.example.sip

sealed interface JitterBufferResult {
    data class Packet(val value: BufferedRtpPacket) : JitterBufferResult
    
    data object Conceal : JitterBufferResult
    
    data object Buffering : JitterBufferResult
}
