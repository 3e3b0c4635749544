package com.example

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.state.ToggleableState
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import com.example.data.local.CallRecordingEntity
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.AudioCodec
import com.example.domain.model.ThemeMode
import com.example.entitlement.ProFeature
import com.example.ui.PulseSipViewModel
import com.example.ui.screens.SettingsSection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Each settings section group, opened in MainActivity by its deep link and driven through the
 * Compose semantics tree, as a free (licence-refused) user.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SettingsTabTest {
    private val app = RuntimeEnvironment.getApplication() as PulseSipApplication
    private val prefs = app.container.appSettingsPreferences
    private lateinit var activity: MainActivity
    private val vm get() = ViewModelProvider(activity)[PulseSipViewModel::class.java]

    private fun open(section: SettingsSection?) {
        runBlocking { prefs.setSessionAuthenticated(true) }
        val intent = Intent(app, MainActivity::class.java).putExtra("extra_initial_tab", "settings")
        section?.let { intent.putExtra("extra_settings_section", it.name) }
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle()
    }

    private fun settle() = repeat(15) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    private fun View.composeRoots(): List<ViewRootForTest> = when (this) {
        is ViewRootForTest -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).composeRoots() }
        else -> emptyList()
    }

    /** Every window's Compose nodes, dialogs included. */
    private fun nodes(): List<SemanticsNode> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        return views.filterIsInstance<View>().flatMap { it.composeRoots() }
            .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    private fun SemanticsNode.texts() = config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
        config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }

    private fun clickable(text: String) = nodes().firstOrNull { text in it.texts() && SemanticsActions.OnClick in it.config }
        ?: error("no clickable \"$text\" in ${nodes().flatMap { it.texts() }}")

    private fun click(text: String) {
        clickable(text).config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    private fun shows(text: String) = nodes().any { node -> node.texts().any { text in it } }

    /** Lets the main looper and the DataStore/IO threads run until the condition holds (2 s at most). */
    private fun waitFor(condition: () -> Boolean): Boolean {
        repeat(100) {
            if (condition()) return true
            settle()
            Thread.sleep(20)
        }
        return condition()
    }

    private fun <T> awaitSetting(read: (AppFeatureSettings) -> T, expected: T) {
        waitFor { read(runBlocking { prefs.settingsFlow.first() }) == expected }
        assertEquals(expected, read(runBlocking { prefs.settingsFlow.first() }))
    }

    @Test
    fun keepAliveSwitchAndIntervalPersistAndShow() {
        open(SettingsSection.SIP_KEEPALIVE)
        click("SIP OPTIONS keep-alive")
        awaitSetting({ it.sipOptionsKeepAliveEnabled }, false)
        click("60s")
        awaitSetting({ it.sipOptionsKeepAliveIntervalSec }, 60)
        settle()
        assertEquals(ToggleableState.Off, clickable("SIP OPTIONS keep-alive").config[SemanticsProperties.ToggleableState])
    }

    @Test
    fun powerSwitchTurnsOffButTurningItOnStopsAtTheUpgradeGate() {
        open(SettingsSection.SMART_BATTERY)
        click("Smart Battery Mode")
        awaitSetting({ it.smartBatteryModeEnabled }, false)
        click("Smart Battery Mode")
        assertEquals(ProFeature.ADVANCED_AUDIO_INTELLIGENCE, vm.upgradePromptFeature.value)
        awaitSetting({ it.smartBatteryModeEnabled }, false)
    }

    @Test
    fun dndTurnsOnWhileItsScheduleIsPro() {
        open(SettingsSection.AVAILABILITY_DND)
        click("Do Not Disturb")
        awaitSetting({ it.isEffectiveDndActive(isPro = false) }, true)
        click("Schedule")
        assertEquals(ProFeature.DND_SCHEDULES, vm.upgradePromptFeature.value)
    }

    @Test
    fun codecAndDspChoicesPersistThroughTheHub() {
        open(SettingsSection.AUDIO_CODECS)
        click(AudioCodec.PCMA.label)
        awaitSetting({ AudioCodec.PCMA in it.selectedCodecs }, false)
        click("Back")
        click("Voice Processing")
        click("Echo cancellation (AEC)")
        awaitSetting({ it.aecEnabled }, false)
    }

    @Test
    fun recordingsListDeletesARowAndAutoRecordIsPro() {
        val repo = app.container.callRecordingsRepository
        runBlocking { repo.saveRecording(CallRecordingEntity(callId = "c1", remoteName = "Alice", remoteNumber = "1001", startedAtEpochMs = 0, durationSeconds = 5, filePath = "/missing.wav", fileSizeBytes = 2048)) }
        open(SettingsSection.CALL_RECORDING_POLICY)
        assertTrue(shows("Alice"))
        click("Delete")
        assertTrue(waitFor { runBlocking { repo.recordingsFlow.first() }.isEmpty() })
        click("Auto-record answered calls")
        assertEquals(ProFeature.CALL_RECORDING, vm.upgradePromptFeature.value)
    }

    @Test
    fun themeChoicePersistsAndDarkensTheSystemBars() {
        open(SettingsSection.THEME_APPEARANCE)
        click(ThemeMode.HIGH_CONTRAST_DARK.label)
        awaitSetting({ it.themeMode }, ThemeMode.HIGH_CONTRAST_DARK)
        settle()
        assertFalse(WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
    }

    @Test
    fun lockedVaultAsksForBiometricsAndOpenVaultWipesTheSession() {
        runBlocking { prefs.setBiometricLockEnabled(true) }
        open(null)
        click("Security Vault")
        assertFalse(shows("Wipe encrypted vault"))
        runBlocking { prefs.setBiometricLockEnabled(false) }
        settle()
        click("Security Vault")
        click("Wipe encrypted vault")
        click("Wipe")
        awaitSetting({ it.isSessionAuthenticated }, false)
    }

    @Test
    fun diagnosticsSelfCheckReportsTheMissingAccount() {
        open(SettingsSection.DIAGNOSTICS)
        assertTrue(shows("No PBX account saved yet"))
        click("Run Check")
        assertTrue(waitFor { shows("Configure PBX SIP credentials first") })
    }

    @Test
    fun permissionsHealthOpensAppInfoAndAboutShowsTheTerms() {
        open(SettingsSection.PERMISSIONS_HEALTH)
        assertTrue(shows("Ready"))
        clickable("App Info").config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        click("Back")
        click("About PulseSIP")
        click("View terms & disclaimer")
        assertTrue(shows("Terms of Use & Disclaimer"))
    }
}
