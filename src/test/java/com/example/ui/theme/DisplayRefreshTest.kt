/*
 * Gives the default display three modes at its current size, 60, 120 and 90 Hz in that order, then
 * reads the preferred mode ID and refresh rate from MainActivity's window attributes. With smart
 * battery on, startup must pick the 120 Hz mode. A discharging battery at 12 percent must bring 60
 * Hz, and charging at the same level must bring 120 Hz back. Battery state arrives as sticky
 * ACTION_BATTERY_CHANGED broadcasts.
 */
package com.example.ui.theme

import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.BatteryManager
import android.view.Display
import com.example.testing.AppDriver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDisplayManager

/** MainActivity's window asks for the display's fastest mode, and for 60 Hz while smart battery saves power. */
@RunWith(RobolectricTestRunner::class)
class DisplayRefreshTest {
    private var app: AppDriver? = null

    @After
    fun tearDown() {
        app?.close()
    }

    @Test
    fun windowPrefersTheFastestModeAndDropsTo60HzOnLowBattery() {
        val context = RuntimeEnvironment.getApplication()
        val current = context.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY).mode
        // The 120 Hz mode sits between the others, so the choice must come from the rate and not
        // from the list position.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            Display.Mode(1, current.physicalWidth, current.physicalHeight, 60f),
            Display.Mode(2, current.physicalWidth, current.physicalHeight, 120f),
            Display.Mode(3, current.physicalWidth, current.physicalHeight, 90f))
        val driver = AppDriver.launch().also { app = it }
        // Smart battery on, stored as Settings stores it: the engine passes it to the monitor's refreshPolicy.
        runBlocking { driver.container.appSettingsPreferences.setSmartBatteryModeEnabled(true) }
        fun preferred() = driver.activity.window.attributes.let { it.preferredDisplayModeId to it.preferredRefreshRate }
        assertEquals(2 to 120f, preferred())

        fun battery(level: Int, status: Int) {
            // A scale of 100 makes the level a percentage, so 12 reads as 12 percent.
            context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status))
            // The 200 ms settle lets receivers handle the broadcast before waitUntil starts
            // checking.
            driver.settle(200)
        }
        battery(12, BatteryManager.BATTERY_STATUS_DISCHARGING)
        driver.waitUntil("the 60 Hz mode") { preferred() == 1 to 60f }
        battery(12, BatteryManager.BATTERY_STATUS_CHARGING)
        driver.waitUntil("the 120 Hz mode") { preferred() == 2 to 120f }
    }
}
