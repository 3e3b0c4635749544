package com.example.service

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import com.example.PulseSipApplication
import com.example.domain.model.BatterySnapshot
import com.example.testing.FakeAndroidKeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The battery monitor PulseSipApplication starts, following the system's sticky battery broadcast. */
@RunWith(RobolectricTestRunner::class)
class BatteryPowerMonitorTest {
    init { FakeAndroidKeyStore.install() }

    private val app = RuntimeEnvironment.getApplication() as PulseSipApplication

    private val prefs = app.container.appSettingsPreferences

    /** Sends the battery broadcast until the monitor gives [expected]: the engine hands it the stored settings by itself. */
    private fun battery(level: Int, scale: Int, status: Int, expected: BatterySnapshot) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status))
            shadowOf(Looper.getMainLooper()).idle()
            val snapshot = app.container.batteryPowerMonitor.batteryState.value
            if (snapshot == expected) return
            check(System.currentTimeMillis() < deadline) { "expected $expected, the monitor gives $snapshot" }
            Thread.sleep(100)
        }
    }

    @Test
    fun lowBatteryStretchesTheHeartbeatAndTurnsOnTheNarrowbandDowngrade() {
        // The policy under test, stored as Settings stores it: the engine passes it to refreshPolicy.
        runBlocking {
            prefs.setOptionsKeepAliveIntervalSec(15)
            prefs.setAdaptiveHeartbeatEnabled(true)
            prefs.setSmartBatteryModeEnabled(true)
        }
        // 30/200 is 15%, discharging: the 15 s heartbeat goes to 150 s, and smart battery asks for narrowband.
        battery(30, 200, BatteryManager.BATTERY_STATUS_DISCHARGING, BatterySnapshot(15, false, 150, true))

        // Exactly 20% stretches the heartbeat but does not downgrade; charging restores the base interval.
        battery(20, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, BatterySnapshot(20, false, 120, false))
        battery(15, 100, BatteryManager.BATTERY_STATUS_CHARGING, BatterySnapshot(15, true, 15, false))
    }

    @Test
    fun aFreeUsersKeepAliveSettingsReachTheMonitor() {
        runBlocking {
            prefs.setOptionsKeepAliveIntervalSec(5)
            prefs.setAdaptiveHeartbeatEnabled(false)
            prefs.setSmartBatteryModeEnabled(false)
        }
        // 12%, discharging: the chosen 5 s heartbeat stays and no smart-battery downgrade starts.
        battery(12, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, BatterySnapshot(12, false, 5, false))
    }
}
