package com.example.service

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import com.example.PulseSipApplication
import com.example.domain.model.BatterySnapshot
import com.example.testing.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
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

    private fun battery(level: Int, scale: Int, status: Int): BatterySnapshot {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
            .putExtra(BatteryManager.EXTRA_STATUS, status))
        shadowOf(Looper.getMainLooper()).idle()
        return app.container.batteryPowerMonitor.batteryState.value
    }

    @Test
    fun lowBatteryStretchesTheHeartbeatAndTurnsOnTheNarrowbandDowngrade() {
        // 30/200 is 15%, discharging: the 15 s default heartbeat goes to 150 s, and smart battery asks for narrowband.
        assertEquals(BatterySnapshot(15, false, 150, true), battery(30, 200, BatteryManager.BATTERY_STATUS_DISCHARGING))

        // Exactly 20% stretches the heartbeat but does not downgrade; charging restores the base interval.
        assertEquals(BatterySnapshot(20, false, 120, false), battery(20, 100, BatteryManager.BATTERY_STATUS_DISCHARGING))
        assertEquals(BatterySnapshot(15, true, 15, false), battery(15, 100, BatteryManager.BATTERY_STATUS_CHARGING))
    }
}
