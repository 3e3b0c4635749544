package com.example.sip

import com.example.domain.model.CallQualityLevel
import com.example.domain.model.CallQualityStats
import kotlin.math.abs

/**
 * Estimates real-time call quality statistics from raw RTP packet observations.
 *
 * Algorithms used:
 * - Jitter: RFC 3550 exponential moving average of arrival time variations
 * - Packet loss: sequence number gap detection per RFC 3550 section A.3
 * - Latency: passed in from an external RTT estimate
 * - MOS: ITU-T G.107 E-model R-factor → MOS approximation
 */
class RtpQualityEstimator(private val clockRateHz: Int = 8000) {

    private var lastSeq = -1
    private var lastArrivalMs = 0L
    private var lastRtpTs = -1L
    private var jitterMs = 0f
    private var accumulatedJitterMs = 0.0
    private var totalJitterSamples = 0L
    private var lostPackets = 0L
    private var expectedPackets = 0L
    private var currentLatencyMs = 28

    /** Update latency from an external RTT measurement. */
    fun updateLatencyMs(rttMs: Int) {
        // Smoothed 70/30: a current 28 with a 100 ms RTT gives 49.6, stored as 49.
        if (rttMs > 0) currentLatencyMs = (currentLatencyMs * 0.7f + rttMs * 0.3f).toInt().coerceIn(5, 999)
    }

    /**
     * Process one received RTP packet and return updated quality stats.
     * @param seq The 16-bit sequence number from the RTP header.
     * @param rtpTimestamp The RTP timestamp in clockRateHz ticks.
     * @param arrivalTimeMs Arrival time of the packet in milliseconds.
     */
    fun onPacketReceived(
        seq: Int,
        rtpTimestamp: Long,
        arrivalTimeMs: Long,
    ): CallQualityStats {
        // ── Packet loss detection (RFC 3550 §A.3) ───────────────────────────
        if (lastSeq >= 0) {
            // Forward distance modulo 65536; values of 0x8000 and above mean the packet is behind
            // lastSeq.
            val diff = (seq - lastSeq) and 0xFFFF
            when {
                diff == 0 -> return snapshot() // duplicate
                diff >= 0x8000 -> return snapshot() // old/delayed out-of-order packet
                // Gaps up to 200 count as loss; larger jumps restart the loss window instead of
                // counting a burst.
                diff > 1 && diff < 201 -> {
                    lostPackets += (diff - 1)
                    expectedPackets += diff.toLong()
                }
                diff > 200 -> {
                    expectedPackets = 0
                    lostPackets = 0
                    expectedPackets = 1
                }
                else -> expectedPackets++
            }
        } else {
            expectedPackets = 1
        }
        lastSeq = seq

        // ── RFC 3550 §A.8 inter-arrival jitter ──────────────────────────────
        if (lastArrivalMs > 0 && lastRtpTs >= 0) {
            val arrivalDeltaMs = (arrivalTimeMs - lastArrivalMs).toFloat()
            // Clock rates below 8000 are treated as 8000.
            val tsDeltaMs = (rtpTimestamp - lastRtpTs).toFloat() * 1000f / clockRateHz.coerceAtLeast(8000)
            // One late packet can shift the estimate by at most 250/16 ms.
            val d = abs(arrivalDeltaMs - tsDeltaMs).coerceAtMost(250f)
            // Example: 20 ms RTP spacing, 36 ms arrival gap gives d = 16, moving jitter from 0 to
            // 1.0.
            jitterMs += (d - jitterMs) / 16f
            accumulatedJitterMs += jitterMs
            totalJitterSamples++
        }
        lastArrivalMs = arrivalTimeMs
        lastRtpTs = rtpTimestamp

        val lossPct = if (expectedPackets > 0)
            (lostPackets.toFloat() / expectedPackets * 100f).coerceIn(0f, 100f)
        else 0f

        return classify(currentLatencyMs, jitterMs, lossPct)
    }

    fun averageJitterMs(): Float = if (totalJitterSamples > 0) {
        (accumulatedJitterMs / totalJitterSamples).toFloat()
    } else {
        jitterMs
    }

    fun snapshot(): CallQualityStats {
        val lossPct = if (expectedPackets > 0)
            (lostPackets.toFloat() / expectedPackets * 100f).coerceIn(0f, 100f)
        else 0f
        return classify(currentLatencyMs, jitterMs, lossPct)
    }

    companion object {
        /**
         * ITU-T G.107 E-model simplified: R-factor → MOS
         * R = 93.2 - 0.08 * latency (ms) - 0.35 * jitter - 2.4 * lossPct, clamped to 30..94
         * MOS = 1 + 0.035R + R(R-60)(100-R) * 7e-6
         */
        fun classify(latencyMs: Int, jitterMs: Float, lossPct: Float): CallQualityStats {
            // The level uses fixed thresholds and does not depend on the MOS value.
            val level = when {
                latencyMs <= 95 && jitterMs <= 20f && lossPct <= 1.5f -> CallQualityLevel.EXCELLENT
                latencyMs <= 185 && jitterMs <= 45f && lossPct <= 4.5f -> CallQualityLevel.FAIR
                else -> CallQualityLevel.POOR
            }
            // Example: 28 ms latency, no jitter or loss gives R = 90.96 and MOS about 4.36.
            val r = (93.2f - latencyMs * 0.08f - jitterMs * 0.35f - lossPct * 2.4f).coerceIn(30f, 94f)
            val mos = (1f + 0.035f * r + r * (r - 60f) * (100f - r) * 7e-6f).coerceIn(1f, 4.5f)
            return CallQualityStats(
                latencyMs = latencyMs,
                jitterMs = (jitterMs * 10f).toInt() / 10f,
                packetLossPercent = (lossPct * 10f).toInt() / 10f,
                mosEstimate = (mos * 100f).toInt() / 100f,
                qualityLevel = level,
            )
        }
    }
}
