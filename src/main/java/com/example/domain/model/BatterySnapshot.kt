/*
 * Holds battery state, defaulting to a full, non-charging battery with a 15-second heartbeat.
 */
package com.example.domain.model

data class BatterySnapshot(
    val levelPercent: Int = 100,
    val isCharging: Boolean = false,
    val effectiveHeartbeatIntervalSec: Int = 15,
    val smartBatteryDowngradeActive: Boolean = false,
)
