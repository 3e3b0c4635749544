package com.example.sip

/**
 * Small RTP jitter buffer.
 *
 * Buffers a few frames, emits packets in sequence order, and asks the caller to conceal
 * one missing frame at a time.
 */
class RtpJitterBuffer(
    private val frameDurationMs: Long = 20L,
    private val maximumPackets: Int = 16,
) {
    /**
     * Keyed by 16-bit sequence number; at most one packet per number.
     */
    private val packets = HashMap<Int, BufferedRtpPacket>()
    private var expectedSequence: Int? = null
    private var missingSinceMs: Long? = null
    private var isPlaying = false
    private var isRebuffering = false
    private var targetPackets = 3
    private var stableDelaySamples = 0

    @Synchronized
    fun updateTargetDelay(jitterMs: Float) {
        // 3 frames for a clean path, up to 6 for high-jitter paths.
        val requestedPackets = ((60f + jitterMs.coerceAtLeast(0f) * 2f) / frameDurationMs)
            .toInt()
            .coerceIn(3, 6)
        // Raising the target takes effect at once and, during playback, pauses output until the
        // buffer refills. The clean-path 3 does not raise the handover target of 2.
        if (requestedPackets > targetPackets.coerceAtLeast(3)) {
            targetPackets = requestedPackets
            stableDelaySamples = 0
            if (isPlaying) isRebuffering = true
        } else if (requestedPackets < targetPackets) {
            // Lowering needs 50 consecutive lower requests; any equal request restarts the count.
            stableDelaySamples++
            if (stableDelaySamples >= 50) {
                targetPackets = requestedPackets
                stableDelaySamples = 0
            }
        } else {
            stableDelaySamples = 0
        }
    }

    @Synchronized
    fun hasStarted(): Boolean = isPlaying

    @Synchronized
    fun offer(packet: BufferedRtpPacket): Boolean {
        val expected = expectedSequence
        if (expected == null) {
            expectedSequence = packet.sequence
        } else {
            val distance = sequenceDistance(packet.sequence, expected)
            if (distance >= HALF_SEQUENCE_RANGE) {
                // A distant packet may realign the sequence only while the buffer is empty;
                // a packet just slightly behind the expected one is treated as late and dropped.
                if (packets.isNotEmpty() || distance >= 65503) {
                    return false
                }
                expectedSequence = packet.sequence
                missingSinceMs = null
            }
        }
        // A duplicate is rejected and the first copy kept.
        if (packets.putIfAbsent(packet.sequence, packet) != null) return false
        discardExcessPackets()
        return true
    }

    @Synchronized
    fun poll(nowMs: Long): JitterBufferResult {
        // Set when the target grew mid-playback; output waits until the buffer reaches the new
        // target.
        if (isRebuffering) {
            if (packets.size < targetPackets) return JitterBufferResult.Buffering
            isRebuffering = false
        }
        if (!isPlaying) {
            if (packets.size < targetPackets) return JitterBufferResult.Buffering
            isPlaying = true
        }

        val expected = expectedSequence ?: return JitterBufferResult.Buffering
        packets.remove(expected)?.let { packet ->
            expectedSequence = (expected + 1) and SEQUENCE_MASK
            missingSinceMs = null
            return JitterBufferResult.Packet(packet)
        }

        // Nearest packet ahead of the expected one, measured forward modulo 65536.
        val nextAvailable = packets.keys.minByOrNull { sequenceDistance(it, expected) }
        if (nextAvailable != null) {
            val availableDistance = sequenceDistance(nextAvailable, expected)
            if (availableDistance < HALF_SEQUENCE_RANGE) {
                // If the peer has advanced more than 12 frames beyond the missing packet,
                // accept the jump instead of concealing forever. A backward packet
                // (distance above HALF_SEQUENCE_RANGE) is kept and ignored.
                if (availableDistance > 12) {
                    expectedSequence = nextAvailable
                    missingSinceMs = null
                    packets.remove(nextAvailable)?.let { packet ->
                        expectedSequence = (nextAvailable + 1) and SEQUENCE_MASK
                        return JitterBufferResult.Packet(packet)
                    }
                }
                // The first poll of a gap starts its timer; the expected number advances by one
                // only after a full frame duration of concealment.
                val startedAt = missingSinceMs
                if (startedAt == null) {
                    missingSinceMs = nowMs
                    return JitterBufferResult.Conceal
                }
                if (nowMs - startedAt < frameDurationMs) return JitterBufferResult.Conceal

                val next = (expected + 1) and SEQUENCE_MASK
                expectedSequence = next
                missingSinceMs = nowMs
                packets.remove(next)?.let { packet ->
                    expectedSequence = (next + 1) and SEQUENCE_MASK
                    missingSinceMs = null
                    return JitterBufferResult.Packet(packet)
                }
                return JitterBufferResult.Conceal
            }
        }

        // Reached when the buffer is empty or holds only packets behind the expected one.
        return JitterBufferResult.Conceal
    }

    /** Drops stale RTP but keeps playback ready across an intentional transport swap. */
    @Synchronized
    fun resetForHandover() {
        packets.clear()
        expectedSequence = null
        missingSinceMs = null
        isPlaying = false
        isRebuffering = false
        // Restart below the normal warmed-up floor to keep playout delay low after the swap;
        // a later jitter spike still raises it again through updateTargetDelay.
        targetPackets = 2
        stableDelaySamples = 0
    }

    @Synchronized
    fun reset() {
        packets.clear()
        expectedSequence = null
        missingSinceMs = null
        isPlaying = false
        isRebuffering = false
        targetPackets = 3
        stableDelaySamples = 0
    }

    private fun discardExcessPackets() {
        // Each pass moves the expected number forward and drops it if buffered, so the oldest
        // packets go first.
        while (packets.size > maximumPackets) {
            val expected = expectedSequence ?: return
            val nearest = packets.keys.minByOrNull { sequenceDistance(it, expected) } ?: return
            if (nearest == expected) packets.remove(expected)
            expectedSequence = (expected + 1) and SEQUENCE_MASK
            missingSinceMs = null
        }
    }

    private fun sequenceDistance(sequence: Int, expected: Int): Int =
        (sequence - expected) and SEQUENCE_MASK

    private companion object {
        const val SEQUENCE_MASK = 0xFFFF
        const val HALF_SEQUENCE_RANGE = 0x8000
    }
}
