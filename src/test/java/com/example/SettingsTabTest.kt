package com.example

import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.core.view.WindowCompat
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import com.example.data.local.CallRecordingEntity
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.AudioCodec
import com.example.domain.model.ThemeMode
import com.example.entitlement.ProFeature
import com.example.security.getFeatureSettingsDataStore
import com.example.service.PulseNotificationHelper
import com.example.testing.AppDriver
import com.example.testing.StubServer
import com.example.ui.PulseSipViewModel
import com.example.ui.screens.SettingsSection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Each settings section group, opened in MainActivity by its notification deep link after a sign-in
 * to the PBX stand-in, and driven through its controls, as a free (licence-refused) user.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
class SettingsTabTest {
    private lateinit var pbx: StubServer
    private lateinit var app: AppDriver
    private val container get() = (RuntimeEnvironment.getApplication() as PulseSipApplication).container
    private val prefs get() = container.appSettingsPreferences
    private val vm get() = ViewModelProvider(app.activity)[PulseSipViewModel::class.java]

    @Before
    fun setUp() {
        pbx = StubServer.start("pbx.py", "--account", "1001:secret")
        // The settings store outlives a test's application: each test starts signed out, with defaults.
        runBlocking { RuntimeEnvironment.getApplication().getFeatureSettingsDataStore().edit { it.clear() } }
    }

    @After
    fun tearDown() {
        if (::app.isInitialized) app.close()
        pbx.close()
    }

    /** Signs in to the PBX stand-in as a user does, then taps a notification that opens [section]. */
    private fun open(section: SettingsSection) {
        app = AppDriver.launch()
        app.signIn(pbx.port)
        app.newIntent {
            putExtra(PulseNotificationHelper.EXTRA_INITIAL_TAB, "settings")
            putExtra(PulseNotificationHelper.EXTRA_SETTINGS_SECTION, section.name)
        }
        app.waitUntil("the settings section") { app.findOrNull("Back") != null }
    }

    private fun <T> awaitSetting(read: (AppFeatureSettings) -> T, expected: T) {
        app.waitUntil("setting $expected", 5_000) { read(runBlocking { prefs.settingsFlow.first() }) == expected }
    }

    private fun switchState(label: String) = generateSequence(app.find(label)) { it.parent }
        .firstNotNullOf { it.config.getOrNull(SemanticsProperties.ToggleableState) }

    @Test
    fun keepAliveSwitchAndIntervalPersistAndShow() {
        open(SettingsSection.SIP_KEEPALIVE)
        app.click("SIP OPTIONS keep-alive")
        awaitSetting({ it.sipOptionsKeepAliveEnabled }, false)
        app.click("60s")
        awaitSetting({ it.sipOptionsKeepAliveIntervalSec }, 60)
        app.settle()
        assertEquals(ToggleableState.Off, switchState("SIP OPTIONS keep-alive"))
    }

    @Test
    fun powerSwitchTurnsOffButTurningItOnStopsAtTheUpgradeGate() {
        open(SettingsSection.SMART_BATTERY)
        app.click("Smart Battery Mode")
        awaitSetting({ it.smartBatteryModeEnabled }, false)
        app.click("Smart Battery Mode")
        assertEquals(ProFeature.ADVANCED_AUDIO_INTELLIGENCE, vm.upgradePromptFeature.value)
        awaitSetting({ it.smartBatteryModeEnabled }, false)
    }

    @Test
    fun dndTurnsOnWhileItsScheduleIsPro() {
        open(SettingsSection.AVAILABILITY_DND)
        app.click("Do Not Disturb")
        awaitSetting({ it.isEffectiveDndActive(isPro = false) }, true)
        app.click("Schedule")
        assertEquals(ProFeature.DND_SCHEDULES, vm.upgradePromptFeature.value)
    }

    @Test
    fun codecAndDspChoicesPersistThroughTheHub() {
        open(SettingsSection.AUDIO_CODECS)
        app.click(AudioCodec.PCMA.label)
        awaitSetting({ AudioCodec.PCMA in it.selectedCodecs }, false)
        app.click("Back")
        app.click("Voice Processing")
        app.click("Echo cancellation (AEC)")
        awaitSetting({ it.aecEnabled }, false)
    }

    @Test
    fun recordingsListDeletesARowAndAutoRecordIsPro() {
        open(SettingsSection.CALL_RECORDING_POLICY)
        val repo = container.callRecordingsRepository
        runBlocking {
            repo.saveRecording(CallRecordingEntity(callId = "c1", remoteName = "Alice", remoteNumber = "1001", startedAtEpochMs = 0, durationSeconds = 5, filePath = "/missing.wav", fileSizeBytes = 2048))
        }
        app.waitUntil("the recording row") { app.hasText("Alice") }
        app.click("Delete")
        app.waitUntil("the recording deleted") { runBlocking { repo.recordingsFlow.first() }.isEmpty() }
        app.click("Auto-record answered calls")
        assertEquals(ProFeature.CALL_RECORDING, vm.upgradePromptFeature.value)
    }

    @Test
    fun themeChoicePersistsAndDarkensTheSystemBars() {
        open(SettingsSection.THEME_APPEARANCE)
        app.click(ThemeMode.HIGH_CONTRAST_DARK.label)
        awaitSetting({ it.themeMode }, ThemeMode.HIGH_CONTRAST_DARK)
        app.settle()
        val window = app.activity.window
        assertFalse(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
    }

    @Test
    fun biometricLockIsProWhileTheOpenVaultVerifiesAndWipeSignsOut() {
        open(SettingsSection.BIOMETRIC_LOCK)
        app.click("Biometric lock")
        assertEquals(ProFeature.ADVANCED_AUDIO_INTELLIGENCE, vm.upgradePromptFeature.value)
        app.click("Not now")
        app.click("Back")
        app.click("Security Vault")
        app.click("Verify vault integrity")
        app.waitUntil("the verification") { app.hasText("decryption integrity verified") }
        app.click("Wipe encrypted vault")
        app.click("Wipe")
        app.waitUntil("the sign-in screen") { app.hasText("Sign in to your PBX") }
        assertFalse(runBlocking { container.vault.vaultMetadataFlow.first() }.isProvisioned)
    }

    @Test
    fun diagnosticsShowTheRegistrationAndRunTheSelfCheck() {
        open(SettingsSection.DIAGNOSTICS)
        app.waitUntil("the registration finding") { app.hasText("Connected & registered to PBX (UDP") }
        app.click("Run Check")
        app.waitUntil("the self-check notice", 30_000) { app.hasText("Self-check complete") }
    }

    @Test
    fun permissionsHealthOpensAppInfoAndAboutShowsTheTerms() {
        open(SettingsSection.PERMISSIONS_HEALTH)
        assertTrue(app.hasText("Ready"))
        app.click("App Info")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
        app.click("Back")
        // About is the hub's last row: swipe the list up to it.
        app.nodes().first { it.config.getOrNull(SemanticsProperties.CollectionInfo) != null }.config[SemanticsActions.ScrollBy].action!!(0f, 2_000f)
        app.settle()
        app.click("About PulseSIP")
        app.click("View terms & disclaimer")
        assertTrue(app.hasText("Terms of Use & Disclaimer"))
    }
}
