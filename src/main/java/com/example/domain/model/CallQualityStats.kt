/*
 * Bundles one set of call metrics; by default it reports zero latency, jitter and loss, a MOS of
 * 4.4, and EXCELLENT.
 */
package com.example.domain.model

data class CallQualityStats(
    val latencyMs: Int = 0,
    val jitterMs: Float = 0f,
    val packetLossPercent: Float = 0f,
    val mosEstimate: Float = 4.4f,
    val qualityLevel: CallQualityLevel = CallQualityLevel.EXCELLENT
)
