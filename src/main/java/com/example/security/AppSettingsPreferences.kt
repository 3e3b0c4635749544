package com.example.security

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.AudioCodec
import com.example.domain.model.DndScheduleConfig
import com.example.domain.model.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Reads and writes app feature settings in the feature-settings preferences DataStore, exposed as
 * flows and suspend setters.
 */
class AppSettingsPreferences(private val context: Context) {

    /**
     * Each field falls back to its own default when its key is absent, so a store written by fewer
     * setters still yields a full settings object. Each edit emits a new value here.
     */
    val settingsFlow: Flow<AppFeatureSettings> = context.getFeatureSettingsDataStore().data.map { preferences ->
        val defaults = AppFeatureSettings()
        // Schedule fields default one by one from the default schedule rather than as a whole, so
        // partly stored schedules keep their saved fields.
        val defaultSchedule = defaults.dndSchedule
        AppFeatureSettings(
            diagnosticsEnabled = preferences[KEY_DIAGNOSTICS_ENABLED] ?: defaults.diagnosticsEnabled,
            // Codecs are stored as a comma-separated list of enum names
            selectedCodecs = preferences[KEY_SELECTED_CODECS]
                ?.split(",")
                ?.mapNotNull { name -> AudioCodec.values().firstOrNull { it.name == name } }
                ?.takeIf { it.isNotEmpty() }
                ?: defaults.selectedCodecs,
            dndEnabled = preferences[KEY_DND_ENABLED] ?: defaults.dndEnabled,
            alwaysOnPriorityMode = preferences[KEY_ALWAYS_ON_PRIORITY] ?: defaults.alwaysOnPriorityMode,
            sessionAuthenticated = preferences[KEY_SESSION_AUTHENTICATED] ?: defaults.sessionAuthenticated,
            optionsKeepAliveEnabled = preferences[KEY_OPTIONS_KEEPALIVE_ENABLED] ?: defaults.optionsKeepAliveEnabled,
            optionsKeepAliveIntervalSec = preferences[KEY_OPTIONS_KEEPALIVE_INTERVAL_SEC]
                ?: defaults.optionsKeepAliveIntervalSec,
            themeMode = preferences[KEY_THEME_MODE]
                ?.let { name -> ThemeMode.values().firstOrNull { it.name == name } }
                ?: defaults.themeMode,
            biometricLockEnabled = preferences[KEY_BIOMETRIC_LOCK_ENABLED] ?: defaults.biometricLockEnabled,
            adaptiveHeartbeatEnabled = preferences[KEY_ADAPTIVE_HEARTBEAT_ENABLED] ?: defaults.adaptiveHeartbeatEnabled,
            smartBatteryModeEnabled = preferences[KEY_SMART_BATTERY_ENABLED] ?: defaults.smartBatteryModeEnabled,
            globalCallRecordingEnabled = preferences[KEY_GLOBAL_CALL_RECORDING] ?: defaults.globalCallRecordingEnabled,
            voicemailAccessCode = preferences[KEY_VOICEMAIL_ACCESS_CODE] ?: defaults.voicemailAccessCode,
            audioNormalizationEnabled = preferences[KEY_AUDIO_NORMALIZATION] ?: defaults.audioNormalizationEnabled,
            vadEnabled = preferences[KEY_VAD_ENABLED] ?: defaults.vadEnabled,
            cngEnabled = preferences[KEY_CNG_ENABLED] ?: defaults.cngEnabled,
            aecEnabled = preferences[KEY_AEC_ENABLED] ?: defaults.aecEnabled,
            hapticsEnabled = preferences[KEY_HAPTICS_ENABLED] ?: defaults.hapticsEnabled,
            vibrationInbound = preferences[KEY_VIB_INBOUND] ?: defaults.vibrationInbound,
            vibrationAnswer = preferences[KEY_VIB_ANSWER] ?: defaults.vibrationAnswer,
            vibrationMissed = preferences[KEY_VIB_MISSED] ?: defaults.vibrationMissed,
            callIntelligenceEnabled = preferences[KEY_CALL_INTELLIGENCE] ?: defaults.callIntelligenceEnabled,
            dndSchedule = DndScheduleConfig(
                enabled = preferences[KEY_DND_SCHED_ENABLED] ?: defaultSchedule.enabled,
                workHours = preferences[KEY_DND_WORK_HOURS] ?: defaultSchedule.workHours,
                nightTime = preferences[KEY_DND_NIGHT_TIME] ?: defaultSchedule.nightTime,
                customEnabled = preferences[KEY_DND_CUSTOM_ENABLED] ?: defaultSchedule.customEnabled,
                customStartHour = preferences[KEY_DND_CUSTOM_START_HOUR] ?: defaultSchedule.customStartHour,
                customStartMin = preferences[KEY_DND_CUSTOM_START_MIN] ?: defaultSchedule.customStartMin,
                customEndHour = preferences[KEY_DND_CUSTOM_END_HOUR] ?: defaultSchedule.customEndHour,
                customEndMin = preferences[KEY_DND_CUSTOM_END_MIN] ?: defaultSchedule.customEndMin
            ),
            batteryPromptDismissed = preferences[KEY_BATTERY_PROMPT_DISMISSED] ?: defaults.batteryPromptDismissed
        )
    }

    /**
     * Kept out of AppFeatureSettings and read from the same store. It is false until the setter
     * has run once.
     */
    val startupPermissionsRequestedFlow: Flow<Boolean> = context.getFeatureSettingsDataStore().data.map { preferences ->
        preferences[KEY_STARTUP_PERMISSIONS_REQUESTED] ?: false
    }

    /**
     * Each setter runs its own edit transaction. Calling two setters in a row produces two
     * separate emissions on settingsFlow.
     */
    suspend fun setDiagnosticsEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { it[KEY_DIAGNOSTICS_ENABLED] = enabled }
    }

    /**
     * The read side splits on commas, which enum names cannot contain, so the joined form
     * round-trips.
     */
    suspend fun setSelectedCodecs(codecs: List<AudioCodec>) {
        // Duplicates are dropped and an empty list is stored as PCMU alone, so the stored string
        // is never empty. Order is kept, so "PCMU,PCMU,PCMA" becomes "PCMU,PCMA".
        val safe = codecs.distinct().ifEmpty { listOf(AudioCodec.PCMU) }
        context.getFeatureSettingsDataStore().edit { it[KEY_SELECTED_CODECS] = safe.joinToString(",") { codec -> codec.name } }
    }

    suspend fun setDndEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { it[KEY_DND_ENABLED] = enabled }
    }

    suspend fun setAlwaysOnPriorityMode(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { it[KEY_ALWAYS_ON_PRIORITY] = enabled }
    }

    suspend fun setSessionAuthenticated(authenticated: Boolean) {
        context.getFeatureSettingsDataStore().edit { it[KEY_SESSION_AUTHENTICATED] = authenticated }
    }

    suspend fun setOptionsKeepAliveEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { it[KEY_OPTIONS_KEEPALIVE_ENABLED] = enabled }
    }

    suspend fun setOptionsKeepAliveIntervalSec(seconds: Int) {
        context.getFeatureSettingsDataStore().edit { it[KEY_OPTIONS_KEEPALIVE_INTERVAL_SEC] = seconds }
    }

    /**
     * The enum name is the stored form, so renaming a ThemeMode constant makes saved values read
     * back as the default.
     */
    suspend fun setThemeMode(mode: ThemeMode) {
        context.getFeatureSettingsDataStore().edit { it[KEY_THEME_MODE] = mode.name }
    }

    suspend fun setBiometricLockEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { it[KEY_BIOMETRIC_LOCK_ENABLED] = enabled }
    }

    suspend fun setAdaptiveHeartbeatEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { it[KEY_ADAPTIVE_HEARTBEAT_ENABLED] = enabled }
    }

    suspend fun setSmartBatteryModeEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { it[KEY_SMART_BATTERY_ENABLED] = enabled }
    }

    suspend fun setGlobalCallRecordingEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { it[KEY_GLOBAL_CALL_RECORDING] = enabled }
    }

    suspend fun setVoicemailAccessCode(code: String) {
        context.getFeatureSettingsDataStore().edit { it[KEY_VOICEMAIL_ACCESS_CODE] = code }
    }

    suspend fun setAudioNormalizationEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { it[KEY_AUDIO_NORMALIZATION] = enabled }
    }

    suspend fun setVadEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { it[KEY_VAD_ENABLED] = enabled }
    }

    suspend fun setCngEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { it[KEY_CNG_ENABLED] = enabled }
    }

    suspend fun setAecEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { it[KEY_AEC_ENABLED] = enabled }
    }

    suspend fun setHapticsEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { it[KEY_HAPTICS_ENABLED] = enabled }
    }

    /**
     * All three flags are written in one edit, so collectors never see a mix of old and new
     * patterns.
     */
    suspend fun setVibrationPatterns(inbound: Boolean, answer: Boolean, missed: Boolean) {
        context.getFeatureSettingsDataStore().edit {
            it[KEY_VIB_INBOUND] = inbound
            it[KEY_VIB_ANSWER] = answer
            it[KEY_VIB_MISSED] = missed
        }
    }

    suspend fun setCallIntelligenceEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { it[KEY_CALL_INTELLIGENCE] = enabled }
    }

    /**
     * Every schedule field is written in one edit, so the flow never emits a half-updated
     * schedule. Hours and minutes are stored as given and read back unchanged.
     */
    suspend fun setDndSchedule(config: DndScheduleConfig) {
        context.getFeatureSettingsDataStore().edit {
            it[KEY_DND_SCHED_ENABLED] = config.enabled
            it[KEY_DND_WORK_HOURS] = config.workHours
            it[KEY_DND_NIGHT_TIME] = config.nightTime
            it[KEY_DND_CUSTOM_ENABLED] = config.customEnabled
            it[KEY_DND_CUSTOM_START_HOUR] = config.customStartHour
            it[KEY_DND_CUSTOM_START_MIN] = config.customStartMin
            it[KEY_DND_CUSTOM_END_HOUR] = config.customEndHour
            it[KEY_DND_CUSTOM_END_MIN] = config.customEndMin
        }
    }

    /**
     * Defaults to true because callers normally only mark the request as done.
     */
    suspend fun setStartupPermissionsRequested(requested: Boolean = true) {
        context.getFeatureSettingsDataStore().edit { it[KEY_STARTUP_PERMISSIONS_REQUESTED] = requested }
    }

    /**
     * Defaults to true so the prompt can be marked dismissed with no argument.
     */
    suspend fun setBatteryPromptDismissed(dismissed: Boolean = true) {
        context.getFeatureSettingsDataStore().edit { it[KEY_BATTERY_PROMPT_DISMISSED] = dismissed }
    }

    /**
     * These key strings are the names persisted on disk. Renaming one orphans its stored value,
     * and it then reads back as the default.
     */
    companion object {
        private val KEY_DIAGNOSTICS_ENABLED = booleanPreferencesKey("diagnostics_enabled")
        private val KEY_SELECTED_CODECS = stringPreferencesKey("selected_codecs")
        private val KEY_DND_ENABLED = booleanPreferencesKey("dnd_enabled")
        private val KEY_ALWAYS_ON_PRIORITY = booleanPreferencesKey("always_on_priority")
        private val KEY_SESSION_AUTHENTICATED = booleanPreferencesKey("session_authenticated")
        private val KEY_OPTIONS_KEEPALIVE_ENABLED = booleanPreferencesKey("options_keepalive_enabled")
        private val KEY_OPTIONS_KEEPALIVE_INTERVAL_SEC = intPreferencesKey("options_keepalive_interval_sec")
        private val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
        private val KEY_BIOMETRIC_LOCK_ENABLED = booleanPreferencesKey("biometric_lock_enabled")
        private val KEY_ADAPTIVE_HEARTBEAT_ENABLED = booleanPreferencesKey("adaptive_heartbeat_enabled")
        private val KEY_SMART_BATTERY_ENABLED = booleanPreferencesKey("smart_battery_enabled")
        private val KEY_GLOBAL_CALL_RECORDING = booleanPreferencesKey("global_call_recording")
        private val KEY_VOICEMAIL_ACCESS_CODE = stringPreferencesKey("voicemail_access_code")
        private val KEY_AUDIO_NORMALIZATION = booleanPreferencesKey("audio_normalization")
        private val KEY_VAD_ENABLED = booleanPreferencesKey("vad_enabled")
        private val KEY_CNG_ENABLED = booleanPreferencesKey("cng_enabled")
        private val KEY_AEC_ENABLED = booleanPreferencesKey("aec_enabled")

        private val KEY_HAPTICS_ENABLED = booleanPreferencesKey("haptics_enabled")
        private val KEY_VIB_INBOUND = booleanPreferencesKey("vib_inbound")
        private val KEY_VIB_ANSWER = booleanPreferencesKey("vib_answer")
        private val KEY_VIB_MISSED = booleanPreferencesKey("vib_missed")
        private val KEY_CALL_INTELLIGENCE = booleanPreferencesKey("call_intelligence")
        private val KEY_DND_SCHED_ENABLED = booleanPreferencesKey("dnd_sched_enabled")
        private val KEY_DND_WORK_HOURS = booleanPreferencesKey("dnd_work_hours")
        private val KEY_DND_NIGHT_TIME = booleanPreferencesKey("dnd_night_time")
        private val KEY_DND_CUSTOM_ENABLED = booleanPreferencesKey("dnd_custom_enabled")
        private val KEY_DND_CUSTOM_START_HOUR = intPreferencesKey("dnd_custom_start_hour")
        private val KEY_DND_CUSTOM_START_MIN = intPreferencesKey("dnd_custom_start_min")
        private val KEY_DND_CUSTOM_END_HOUR = intPreferencesKey("dnd_custom_end_hour")
        private val KEY_DND_CUSTOM_END_MIN = intPreferencesKey("dnd_custom_end_min")

        private val KEY_STARTUP_PERMISSIONS_REQUESTED = booleanPreferencesKey("startup_permissions_requested")
        private val KEY_BATTERY_PROMPT_DISMISSED = booleanPreferencesKey("battery_prompt_dismissed")
    }
}
