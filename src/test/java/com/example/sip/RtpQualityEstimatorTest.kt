/*
 * Feeds RtpQualityEstimator hand-built arrival series at an 8000 Hz clock, where 160 timestamp
 * units span one 20 ms packet. It then reads the loss, jitter and level it reports. The static
 * classify is checked on its own for the level and MOS it gives from its three inputs.
 */
package com.example.sip

import com.example.domain.model.CallQualityLevel
import org.junit.Assert.assertEquals
import org.junit.Test

class RtpQualityEstimatorTest {

    @Test
    fun lossAndJitterFromSequenceGapsAndArrivalTimes() {
        val estimator = RtpQualityEstimator(8000)
        // 20 ms packets arrive on time, except sequence numbers 10..14 which are lost.
        var stats = estimator.onPacketReceived(0, 0, 1000)
        for (seq in 1 until 100) {
            if (seq in 10..14) continue
            stats = estimator.onPacketReceived(seq, seq * 160L, 1000L + seq * 20L)
        }
        // Sequence numbers 0..99 were expected and five are missing, so 5 of 100 gives 5.0
        // percent. Equal transit times give zero jitter.
        assertEquals(5.0f, stats.packetLossPercent, 0.01f)
        assertEquals(0f, stats.jitterMs, 0.01f)
        assertEquals(CallQualityLevel.POOR, stats.qualityLevel)

        // A clean stream whose packets alternate 0 and 32 ms late: jitter settles near 32 ms.
        val jittery = RtpQualityEstimator(8000)
        for (seq in 0 until 200) {
            // Odd sequence numbers arrive 32 ms late, so the transit difference between neighbours
            // alternates between +32 and -32 ms.
            stats = jittery.onPacketReceived(seq, seq * 160L, 1000L + seq * 20L + if (seq % 2 == 1) 32 else 0)
        }
        assertEquals(0f, stats.packetLossPercent, 0.01f)
        assertEquals(32f, stats.jitterMs, 1f)
        assertEquals(CallQualityLevel.FAIR, stats.qualityLevel)
    }

    @Test
    fun classifyUsesTheEModelThresholds() {
        val clean = RtpQualityEstimator.classify(28, 0f, 0f)
        assertEquals(CallQualityLevel.EXCELLENT, clean.qualityLevel)
        assertEquals(4.36f, clean.mosEstimate, 0.01f)
        // Only the first argument rises, from 28 to 200, and that alone drops the level from
        // EXCELLENT to POOR.
        assertEquals(CallQualityLevel.POOR, RtpQualityEstimator.classify(200, 0f, 0f).qualityLevel)
    }
}
