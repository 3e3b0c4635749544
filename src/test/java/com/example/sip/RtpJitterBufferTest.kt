/*
 * Checks RtpJitterBuffer through offer and poll. Packets offered out of order come back in
 * sequence order, and a gap across the 16-bit sequence wrap is concealed before playback moves
 * past it. A target-delay update after resetForHandover does not stall playout. Each poll takes
 * the playout clock in milliseconds, stepped by 20 ms per frame in these tests.
 */
package com.example.sip

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class RtpJitterBufferTest {

    /**
     * Each packet's single payload byte is the low byte of its own sequence number, and its second
     * argument is zero in every test.
     */
    private fun packet(seq: Int) = BufferedRtpPacket(seq, 0, byteArrayOf(seq.toByte()))

    private fun sequenceOf(result: JitterBufferResult): Int? = (result as? JitterBufferResult.Packet)?.value?.sequence

    @Test
    fun reordersPacketsAndWaitsForTheTargetDepth() {
        val buffer = RtpJitterBuffer()
        buffer.offer(packet(100))
        buffer.offer(packet(102))
        // With 100 and 102 held and 101 still absent, the first poll yields Buffering rather than
        // packet 100.
        assertEquals(JitterBufferResult.Buffering, buffer.poll(0))
        buffer.offer(packet(101))
        // A duplicate is refused and the first copy kept.
        assertFalse(buffer.offer(packet(101)))
        // The polls run at 0, 20 and 40 ms, and each must yield a packet in order, so the late 101
        // filled the gap.
        assertEquals(listOf(100, 101, 102), (0 until 3).map { sequenceOf(buffer.poll(it * 20L)) })
    }

    @Test
    fun concealsAMissingFrameThenMovesPastIt() {
        val buffer = RtpJitterBuffer()
        listOf(65534, 65535, 1).forEach { buffer.offer(packet(it)) }
        assertEquals(65534, sequenceOf(buffer.poll(0)))
        assertEquals(65535, sequenceOf(buffer.poll(20)))
        // Sequence 0 is lost across the wrap: conceal for one frame, then play 1.
        assertEquals(JitterBufferResult.Conceal, buffer.poll(40))
        assertEquals(JitterBufferResult.Conceal, buffer.poll(50))
        assertEquals(1, sequenceOf(buffer.poll(60)))
        // A late copy of the lost packet is not played any more.
        assertFalse(buffer.offer(packet(0)))
    }

    @Test
    fun cleanJitterReportAfterAHandoverKeepsPlaying() {
        val buffer = RtpJitterBuffer()
        buffer.resetForHandover()
        listOf(7, 8, 9).forEach { buffer.offer(packet(it)) }
        assertEquals(7, sequenceOf(buffer.poll(0)))
        // A target delay of zero, reported after the handover reset, still lets sequence 8 come
        // out at the next 20 ms poll.
        buffer.updateTargetDelay(0f)
        assertEquals(8, sequenceOf(buffer.poll(20)))
    }
}
