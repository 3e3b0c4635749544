/*
 * Publishes a BatterySnapshot as a StateFlow, combining battery level and charging state with an
 * adaptive heartbeat interval and a smart-battery audio downgrade flag. refreshPolicy stores the
 * latest policy settings and recomputes the snapshot. The ACTION_BATTERY_CHANGED receiver
 * registered by startMonitoring calls refreshPolicy again with those stored settings on each
 * battery broadcast. Readings come from the sticky battery intent, so a snapshot can be built
 * before monitoring starts.
 */
package com.example.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.example.domain.model.BatterySnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BatteryPowerMonitor(private val context: Context) {
    companion object {
        const val SMART_BATTERY_THRESHOLD_PERCENT = 20

        /**
         * Clamps the base to 5..180 s and then lengthens it as the battery drains, unless
         * adaptation is off or the device is charging. Example with base 15: at 30% it doubles to
         * 30 and is raised to the 60 floor; at 50% it gives 22 (15 * 1.5 truncated); at 10% it
         * gives 60, raised to 150.
         */
        fun computeAdaptiveHeartbeatSec(
            baseIntervalSec: Int,
            batteryPercent: Int,
            isCharging: Boolean,
            adaptiveEnabled: Boolean
        ): Int {
            val safeBase = baseIntervalSec.coerceIn(5, 180)
            if (!adaptiveEnabled || isCharging) return safeBase
            return when {
                batteryPercent <= 15 -> (safeBase * 4).coerceAtLeast(150).coerceAtMost(240)
                batteryPercent <= 20 -> (safeBase * 3).coerceAtLeast(120).coerceAtMost(200)
                batteryPercent <= 35 -> (safeBase * 2).coerceAtLeast(60).coerceAtMost(150)
                batteryPercent <= 60 -> (safeBase * 1.5f).toInt().coerceAtLeast(safeBase).coerceAtMost(120)
                else -> safeBase
            }
        }

        /**
         * The comparison is strictly below 20 percent, so exactly 20 keeps full audio.
         */
        fun shouldDowngradeAudioForSmartBattery(
            batteryPercent: Int,
            isCharging: Boolean,
            smartBatteryEnabled: Boolean
        ): Boolean = smartBatteryEnabled && !isCharging && batteryPercent < SMART_BATTERY_THRESHOLD_PERCENT
    }

    /**
     * The initial snapshot uses the same defaults as the last* fields below.
     */
    private val _batteryState = MutableStateFlow(readCurrentBatterySnapshot(15, true, true))
    val batteryState: StateFlow<BatterySnapshot> = _batteryState.asStateFlow()

    private var receiverRegistered = false
    @Volatile private var lastBaseIntervalSec: Int = 15
    @Volatile private var lastAdaptiveEnabled: Boolean = true
    @Volatile private var lastSmartBatteryEnabled: Boolean = true

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            refreshPolicy(lastBaseIntervalSec, lastAdaptiveEnabled, lastSmartBatteryEnabled)
        }
    }

    fun startMonitoring() {
        // If registerReceiver throws, the flag stays false so a later call can retry, but the
        // snapshot is still refreshed once below.
        if (receiverRegistered) return
        runCatching {
            context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            receiverRegistered = true
        }
        refreshPolicy(lastBaseIntervalSec, lastAdaptiveEnabled, lastSmartBatteryEnabled)
    }

    fun stopMonitoring() {
        if (!receiverRegistered) return
        runCatching { context.unregisterReceiver(receiver) }
        // The flag is cleared even if unregistering throws.
        receiverRegistered = false
    }

    fun refreshPolicy(
        baseIntervalSec: Int,
        adaptiveEnabled: Boolean,
        smartBatteryEnabled: Boolean
    ) {
        lastBaseIntervalSec = baseIntervalSec
        lastAdaptiveEnabled = adaptiveEnabled
        lastSmartBatteryEnabled = smartBatteryEnabled
        _batteryState.value = readCurrentBatterySnapshot(baseIntervalSec, adaptiveEnabled, smartBatteryEnabled)
    }

    private fun readCurrentBatterySnapshot(
        baseIntervalSec: Int,
        adaptiveEnabled: Boolean,
        smartBatteryEnabled: Boolean
    ): BatterySnapshot {
        val batteryIntent: Intent? = runCatching {
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // A missing level or a non-positive scale yields 100 percent, which keeps the heartbeat at
        // its base and the downgrade off. Example: level 45 of scale 50 gives 90.
        val pct = if (level >= 0 && scale > 0) ((level * 100f) / scale).toInt().coerceIn(0, 100) else 100
        val status = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // FULL counts as charging, so a full, plugged-in battery also skips adaptation.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        val adaptiveHeartbeatSec = computeAdaptiveHeartbeatSec(baseIntervalSec, pct, isCharging, adaptiveEnabled)
        val smartDowngrade = shouldDowngradeAudioForSmartBattery(pct, isCharging, smartBatteryEnabled)
        return BatterySnapshot(
            levelPercent = pct,
            isCharging = isCharging,
            effectiveHeartbeatIntervalSec = adaptiveHeartbeatSec,
            smartBatteryDowngradeActive = smartDowngrade
        )
    }
}
