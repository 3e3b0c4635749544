package com.example.service

import androidx.lifecycle.ViewModelProvider
import com.example.entitlement.ProFeature
import com.example.testing.AppDriver
import com.example.testing.StubServer
import com.example.ui.PulseSipViewModel
import com.example.ui.screens.SettingsSection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The network probe of call intelligence, in MainActivity's settings, signed in to the PBX stand-in as a free user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CallIntelligenceProbeTest {
    private val pbx = StubServer.start("pbx.py", "--account", "1001:secret")
    private val app = AppDriver.launch()

    @After
    fun tearDown() {
        app.close()
        pbx.close()
    }

    @Test
    fun registrationProbeTimesThePbxWhileProbeNowStopsAtTheUpgradeGate() {
        app.signIn(pbx.port)
        app.newIntent {
            putExtra(PulseNotificationHelper.EXTRA_INITIAL_TAB, "settings")
            putExtra(PulseNotificationHelper.EXTRA_SETTINGS_SECTION, SettingsSection.CALL_INTELLIGENCE.name)
        }
        // The monitor the registration starts times a TCP connect to the PBX's port on loopback.
        app.waitUntil("a measured latency", 30_000) { app.texts().any { Regex("· \\d+ ms").containsMatchIn(it) } }
        app.click("Probe network now")
        assertEquals(ProFeature.ADVANCED_AUDIO_INTELLIGENCE, ViewModelProvider(app.activity)[PulseSipViewModel::class.java].upgradePromptFeature.value)
    }
}
