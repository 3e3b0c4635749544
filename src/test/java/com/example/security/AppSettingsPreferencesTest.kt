/*
 * Calls every setter of AppSettingsPreferences with a distinctive value, reads settingsFlow once
 * and compares the result to a complete AppFeatureSettings. Several inputs are chosen to show
 * normalisation on write: a repeated codec, a padded voicemail code, a keep-alive interval of 300
 * and DND times outside the clock's range. It runs on a plain Application, so only the preferences
 * store is involved.
 */
package com.example.security

import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.AudioCodec
import com.example.domain.model.DndScheduleConfig
import com.example.domain.model.ThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppSettingsPreferencesTest {

    @Test
    fun everySetterRoundTripsThroughSettingsFlow() = runBlocking {
        val prefs = AppSettingsPreferences(RuntimeEnvironment.getApplication())
        prefs.setDiagnosticsEnabled(true)
        // The repeated PCMA is expected to collapse with order kept: [PCMA, PCMA, G722] is read
        // back as [PCMA, G722].
        prefs.setSelectedCodecs(listOf(AudioCodec.PCMA, AudioCodec.PCMA, AudioCodec.G722))
        prefs.setDndEnabled(true)
        prefs.setAlwaysOnPriorityMode(true)
        prefs.setSessionAuthenticated(true)
        prefs.setOptionsKeepAliveEnabled(false)
        // 300 is written, but the expected settings hold 120, so the stored interval is not taken
        // as given.
        prefs.setOptionsKeepAliveIntervalSec(300)
        prefs.setThemeMode(ThemeMode.HIGH_CONTRAST_DARK)
        prefs.setBiometricLockEnabled(true)
        prefs.setAdaptiveHeartbeatEnabled(false)
        prefs.setSmartBatteryModeEnabled(false)
        prefs.setGlobalCallRecordingEnabled(true)
        // Read back trimmed: " *97 " becomes "*97".
        prefs.setVoicemailAccessCode(" *97 ")
        prefs.setAudioNormalizationEnabled(false)
        prefs.setVadEnabled(false)
        prefs.setCngEnabled(false)
        prefs.setAecEnabled(false)
        prefs.setHapticsEnabled(false)
        prefs.setVibrationPatterns(inbound = false, answer = true, missed = false)
        prefs.setCallIntelligenceEnabled(false)
        // Hour 25 is expected back as 23 and minute 75 as 59, while the in-range start minute 30
        // and end hour 6 stay as written.
        val schedule = DndScheduleConfig(true, workHoursEnabled = true, nightTimeEnabled = false, customEnabled = true,
            customStartHour = 25, customStartMinute = 30, customEndHour = 6, customEndMinute = 75)
        prefs.setDndSchedule(schedule)
        prefs.setStartupPermissionsRequested()
        prefs.setBatteryPromptDismissed()

        val expected = AppFeatureSettings(
            diagnosticsEnabled = true,
            selectedCodecs = listOf(AudioCodec.PCMA, AudioCodec.G722),
            dndEnabled = true,
            alwaysOnPriorityMode = true,
            isSessionAuthenticated = true,
            sipOptionsKeepAliveEnabled = false,
            sipOptionsKeepAliveIntervalSec = 120,
            themeMode = ThemeMode.HIGH_CONTRAST_DARK,
            biometricLockEnabled = true,
            adaptiveHeartbeatEnabled = false,
            smartBatteryModeEnabled = false,
            globalCallRecordingEnabled = true,
            voicemailAccessCode = "*97",
            audioNormalizationEnabled = false,
            vadEnabled = false,
            cngEnabled = false,
            aecEnabled = false,
            hapticsEnabled = false,
            vibrationInboundEnabled = false,
            vibrationAnswerEnabled = true,
            vibrationMissedEnabled = false,
            callIntelligenceEnabled = false,
            // Out-of-range hours and minutes are clamped on write.
            dndSchedule = schedule.copy(customStartHour = 23, customEndMinute = 59),
            hasRequestedStartupPermissions = true,
            hasDismissedBatteryPrompt = true
        )
        // AppFeatureSettings is compared field by field, so a setter whose write is lost or goes
        // to the wrong key fails this check.
        assertEquals(expected, prefs.settingsFlow.first())
        // The startup-permissions flag is also exposed through its own flow, which must agree with
        // the settings.
        assertTrue(prefs.startupPermissionsRequestedFlow.first())
    }
}
