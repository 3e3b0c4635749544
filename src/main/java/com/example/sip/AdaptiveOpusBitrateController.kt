/*
 * Turns periodic call-quality samples into proposed Opus bitrate changes. It steps down after two
 * consecutive degraded evaluations and up after eight consecutive excellent ones. observe only
 * proposes a value, and currentBitrate changes only when the caller reports the applied bitrate
 * through onBitrateApplied.
 */
package com.example.sip

import com.example.domain.model.CallQualityStats

class AdaptiveOpusBitrateController(initialBitrate: Int = OpusCodecSession.INITIAL_BITRATE) {
    var currentBitrate = initialBitrate.coerceIn(OpusCodecSession.MIN_BITRATE, OpusCodecSession.MAX_BITRATE)
        private set
    private var degradedWindows = 0
    private var excellentWindows = 0
    private var lastEvaluationMs = Long.MIN_VALUE

    @Synchronized
    fun observe(stats: CallQualityStats, nowMs: Long): Int? {
        // Samples arriving less than EVALUATION_INTERVAL_MS after the last accepted evaluation are
        // dropped without touching the counters; the Long.MIN_VALUE sentinel lets the first sample
        // through.
        if (lastEvaluationMs != Long.MIN_VALUE && nowMs - lastEvaluationMs < EVALUATION_INTERVAL_MS) {
            return null
        }
        lastEvaluationMs = nowMs
        val degraded = stats.packetLossPercent > 4.5f ||
            stats.jitterMs > 45f ||
            stats.latencyMs > 185
        val excellent = stats.packetLossPercent <= 1.5f &&
            stats.jitterMs <= 15f &&
            stats.latencyMs <= 100
        if (degraded) {
            degradedWindows++
            excellentWindows = 0
            // Example: at 32000, a second consecutive degraded window proposes 24000 unless
            // MIN_BITRATE is higher; at the floor next equals currentBitrate, so null is returned
            // but the streak still resets.
            if (degradedWindows >= DEGRADED_WINDOWS_TO_STEP) {
                degradedWindows = 0
                val next = (currentBitrate - BITRATE_STEP).coerceAtLeast(OpusCodecSession.MIN_BITRATE)
                return if (next < currentBitrate) next else null
            }
        } else if (excellent) {
            excellentWindows++
            degradedWindows = 0
            if (excellentWindows >= EXCELLENT_WINDOWS_TO_STEP) {
                excellentWindows = 0
                val next = (currentBitrate + BITRATE_STEP).coerceAtMost(OpusCodecSession.MAX_BITRATE)
                return if (next > currentBitrate) next else null
            }
        } else {
            // A window that is neither degraded nor excellent breaks both streaks.
            degradedWindows = 0
            excellentWindows = 0
        }
        return null
    }

    @Synchronized
    fun onBitrateApplied(bitrate: Int) {
        currentBitrate = bitrate.coerceIn(OpusCodecSession.MIN_BITRATE, OpusCodecSession.MAX_BITRATE)
    }

    private companion object {
        const val EVALUATION_INTERVAL_MS = 1_000L
        const val DEGRADED_WINDOWS_TO_STEP = 2
        const val EXCELLENT_WINDOWS_TO_STEP = 8
        const val BITRATE_STEP = 8_000
    }
}
