package com.example.security

import androidx.datastore.preferences.core.Preferences

import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.AudioCodec
import com.example.domain.model.DndScheduleConfig
import com.example.domain.model.ThemeMode

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps stored preferences to [AppFeatureSettings], falling back to defaults for missing or invalid values.
 */
class AppSettingsPreferencesSpecialMap1Collector(private val downstream: FlowCollector<AppFeatureSettings>, private val settingsPreferences: AppSettingsPreferences) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        // Arguments are positional, so their order must match the AppFeatureSettings constructor.
        // Stored numbers are clamped: a keepalive interval of 300 reads as 120 and 2 as 5, and a
        // DND start hour of 25 reads as 23. An unknown theme name falls back to LIGHT_EMERALD.
        val settings = AppFeatureSettings(prefs[AppSettingsPreferences.KEY_DIAGNOSTICS_ENABLED] ?: false, run {
            val raw = prefs[AppSettingsPreferences.KEY_SELECTED_CODECS]
            // A missing or blank list uses defaultSelection, while a non-blank list with no
            // recognised names gets only PCMU.
            val selected = if (raw.isNullOrBlank()) {
                AudioCodec.defaultSelection
            } else {
                // Unknown codec names are skipped; an empty result falls back to PCMU.
                raw.split(",")
                    .mapNotNull { codecName ->
                        runCatching { AudioCodec.valueOf(codecName.trim()) }.getOrNull()
                    }
                    .ifEmpty { listOf(AudioCodec.PCMU) }
            }
            selected
        }, prefs[AppSettingsPreferences.KEY_DND_ENABLED] ?: false, prefs[AppSettingsPreferences.KEY_ALWAYS_ON_PRIORITY] ?: false, prefs[AppSettingsPreferences.KEY_SESSION_AUTHENTICATED] ?: false, prefs[AppSettingsPreferences.KEY_OPTIONS_KEEPALIVE_ENABLED] ?: true, (prefs[AppSettingsPreferences.KEY_OPTIONS_KEEPALIVE_INTERVAL_SEC] ?: 15).coerceIn(5, 120), prefs[AppSettingsPreferences.KEY_THEME_MODE]?.let { raw ->
            runCatching { ThemeMode.valueOf(raw) }.getOrNull()
        } ?: ThemeMode.LIGHT_EMERALD, prefs[AppSettingsPreferences.KEY_BIOMETRIC_LOCK_ENABLED] ?: false, prefs[AppSettingsPreferences.KEY_ADAPTIVE_HEARTBEAT_ENABLED] ?: true, prefs[AppSettingsPreferences.KEY_SMART_BATTERY_ENABLED] ?: true, prefs[AppSettingsPreferences.KEY_GLOBAL_CALL_RECORDING] ?: false, prefs[AppSettingsPreferences.KEY_VOICEMAIL_ACCESS_CODE] ?: "", prefs[AppSettingsPreferences.KEY_AUDIO_NORMALIZATION] ?: true, prefs[AppSettingsPreferences.KEY_VAD_ENABLED] ?: true, prefs[AppSettingsPreferences.KEY_CNG_ENABLED] ?: true, prefs[AppSettingsPreferences.KEY_AEC_ENABLED] ?: true, prefs[AppSettingsPreferences.KEY_HAPTICS_ENABLED] ?: true, prefs[AppSettingsPreferences.KEY_VIB_INBOUND] ?: true, prefs[AppSettingsPreferences.KEY_VIB_ANSWER] ?: true, prefs[AppSettingsPreferences.KEY_VIB_MISSED] ?: true, prefs[AppSettingsPreferences.KEY_CALL_INTELLIGENCE] ?: true, DndScheduleConfig(prefs[AppSettingsPreferences.KEY_DND_SCHED_ENABLED] ?: false, prefs[AppSettingsPreferences.KEY_DND_WORK_HOURS] ?: false, prefs[AppSettingsPreferences.KEY_DND_NIGHT_TIME] ?: true, prefs[AppSettingsPreferences.KEY_DND_CUSTOM_ENABLED] ?: false, (prefs[AppSettingsPreferences.KEY_DND_CUSTOM_START_HOUR] ?: 21).coerceIn(0, 23), (prefs[AppSettingsPreferences.KEY_DND_CUSTOM_START_MIN] ?: 0).coerceIn(0, 59), (prefs[AppSettingsPreferences.KEY_DND_CUSTOM_END_HOUR] ?: 8).coerceIn(0, 23), (prefs[AppSettingsPreferences.KEY_DND_CUSTOM_END_MIN] ?: 0).coerceIn(0, 59)), prefs[AppSettingsPreferences.KEY_STARTUP_PERMISSIONS_REQUESTED] ?: false, prefs[AppSettingsPreferences.KEY_BATTERY_PROMPT_DISMISSED] ?: false)
        // One settings object is emitted per snapshot, even when none of the fields read here
        // changed.
        downstream.emit(settings)
    }
}
