/*
 * Groups sent and received packet counts, two audio levels and call quality stats, with counts and
 * levels starting at zero.
 */
package com.example.sip

import com.example.domain.model.CallQualityStats

data class RtpStats(
    val packetsSent: Long = 0L,
    val packetsReceived: Long = 0L,
    val audioLevel: Float = 0f,
    val txLevel: Float = 0f,
    val qualityStats: CallQualityStats = CallQualityStats(),
)
