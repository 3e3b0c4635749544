package com.example.sip

import kotlin.math.min

internal fun registrationRefreshDelaySec(adaptiveHeartbeatSec: Int, expiresSeconds: Int): Long {
    /*
     * Refresh after three heartbeats, clamped to 45..180 seconds,
     * but never later than two thirds of the registration expiry.
     */
    val minSafeSec = 45L
    val maxSafeSec = 180L
    // Heartbeat 20 s gives 60 s, and expiry 60 s gives 40 s, so the refresh comes at 40 s.
    val byHeartbeat = (adaptiveHeartbeatSec * 3L).coerceIn(minSafeSec, maxSafeSec)
    // An expiry of zero or less counts as 1, so the result is at least 1 second.
    val byExpiry = (expiresSeconds.coerceAtLeast(1) * 2L / 3L).coerceAtLeast(1L)
    return min(byHeartbeat, byExpiry)
}

/**
 * Parses the effective registration expiry from a 2xx REGISTER response.
 * The Contact expires parameter takes precedence over the Expires header;
 * falls back to 300 seconds when neither is usable.
 */
internal fun parseRegistrationExpirySeconds(
    expiresHeader: String?,
    contactHeader: String?
): Int {
    val contactExpiry = Regex("""(?i);\s*expires\s*=\s*(\d+)""")
        .find(contactHeader.orEmpty())
        ?.groupValues
        ?.getOrNull(1)
        ?.toIntOrNull()
    // The first Contact expires value wins, even over a differing Expires header.
    if (contactExpiry != null) return contactExpiry
    return expiresHeader
        ?.trim()
        ?.toIntOrNull()
        ?: 300
}
