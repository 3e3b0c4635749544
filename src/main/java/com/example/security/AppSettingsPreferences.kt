package com.example.security

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.AudioCodec
import com.example.domain.model.DndScheduleConfig
import com.example.domain.model.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Preferences DataStore holding the app's feature settings.
 */
private val Context.featureSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "pulsesip_feature_settings")

// JVM name differs from the private property's getter, which would otherwise clash.
@JvmName("featureSettingsDataStoreOf")
internal fun Context.getFeatureSettingsDataStore(): DataStore<Preferences> = featureSettingsDataStore

/**
 * Reads and writes app feature settings in the feature-settings preferences DataStore, exposed as
 * flows and suspend setters.
 */
class AppSettingsPreferences(private val context: Context) {

    /**
     * Maps stored preferences to [AppFeatureSettings], falling back to defaults for missing or invalid values.
     * Each field falls back to its own default when its key is absent, so a store written by fewer
     * setters still yields a full settings object. Each edit emits a new value here.
     */
    val settingsFlow: Flow<AppFeatureSettings> = context.getFeatureSettingsDataStore().data.map { prefs ->
        // Each collect starts a new upstream collection, and every preferences snapshot is mapped
        // once through a fresh collector.
        // Arguments are positional, so their order must match the AppFeatureSettings constructor.
        // Stored numbers are clamped: a keepalive interval of 300 reads as 120 and 2 as 5, and a
        // DND start hour of 25 reads as 23. An unknown theme name falls back to LIGHT_EMERALD.
        // Schedule fields default one by one from the default schedule rather than as a whole, so
        // partly stored schedules keep their saved fields.
        AppFeatureSettings(prefs[AppSettingsPreferences.KEY_DIAGNOSTICS_ENABLED] ?: false, run {
            // Codecs are stored as a comma-separated list of enum names
            val raw = prefs[AppSettingsPreferences.KEY_SELECTED_CODECS]
            // A missing or blank list uses defaultSelection, while a non-blank list with no
            // recognised names gets only PCMU.
            if (raw.isNullOrBlank()) {
                AudioCodec.defaultSelection
            } else {
                // Unknown codec names are skipped; an empty result falls back to PCMU.
                raw.split(",")
                    .mapNotNull { codecName ->
                        runCatching { AudioCodec.valueOf(codecName.trim()) }.getOrNull()
                    }
                    .ifEmpty { listOf(AudioCodec.PCMU) }
            }
        }, prefs[AppSettingsPreferences.KEY_DND_ENABLED] ?: false, prefs[AppSettingsPreferences.KEY_ALWAYS_ON_PRIORITY] ?: false, prefs[AppSettingsPreferences.KEY_SESSION_AUTHENTICATED] ?: false, prefs[AppSettingsPreferences.KEY_OPTIONS_KEEPALIVE_ENABLED] ?: true, (prefs[AppSettingsPreferences.KEY_OPTIONS_KEEPALIVE_INTERVAL_SEC] ?: 15).coerceIn(5, 120), prefs[AppSettingsPreferences.KEY_THEME_MODE]?.let { raw ->
            runCatching { ThemeMode.valueOf(raw) }.getOrNull()
        } ?: ThemeMode.LIGHT_EMERALD, prefs[AppSettingsPreferences.KEY_BIOMETRIC_LOCK_ENABLED] ?: false, prefs[AppSettingsPreferences.KEY_ADAPTIVE_HEARTBEAT_ENABLED] ?: true, prefs[AppSettingsPreferences.KEY_SMART_BATTERY_ENABLED] ?: true, prefs[AppSettingsPreferences.KEY_GLOBAL_CALL_RECORDING] ?: false, prefs[AppSettingsPreferences.KEY_VOICEMAIL_ACCESS_CODE] ?: "", prefs[AppSettingsPreferences.KEY_AUDIO_NORMALIZATION] ?: true, prefs[AppSettingsPreferences.KEY_VAD_ENABLED] ?: true, prefs[AppSettingsPreferences.KEY_CNG_ENABLED] ?: true, prefs[AppSettingsPreferences.KEY_AEC_ENABLED] ?: true, prefs[AppSettingsPreferences.KEY_HAPTICS_ENABLED] ?: true, prefs[AppSettingsPreferences.KEY_VIB_INBOUND] ?: true, prefs[AppSettingsPreferences.KEY_VIB_ANSWER] ?: true, prefs[AppSettingsPreferences.KEY_VIB_MISSED] ?: true, prefs[AppSettingsPreferences.KEY_CALL_INTELLIGENCE] ?: true, DndScheduleConfig(prefs[AppSettingsPreferences.KEY_DND_SCHED_ENABLED] ?: false, prefs[AppSettingsPreferences.KEY_DND_WORK_HOURS] ?: false, prefs[AppSettingsPreferences.KEY_DND_NIGHT_TIME] ?: true, prefs[AppSettingsPreferences.KEY_DND_CUSTOM_ENABLED] ?: false, (prefs[AppSettingsPreferences.KEY_DND_CUSTOM_START_HOUR] ?: 21).coerceIn(0, 23), (prefs[AppSettingsPreferences.KEY_DND_CUSTOM_START_MIN] ?: 0).coerceIn(0, 59), (prefs[AppSettingsPreferences.KEY_DND_CUSTOM_END_HOUR] ?: 8).coerceIn(0, 23), (prefs[AppSettingsPreferences.KEY_DND_CUSTOM_END_MIN] ?: 0).coerceIn(0, 59)), prefs[AppSettingsPreferences.KEY_STARTUP_PERMISSIONS_REQUESTED] ?: false, prefs[AppSettingsPreferences.KEY_BATTERY_PROMPT_DISMISSED] ?: false)
        // One settings object is emitted per snapshot, even when none of the fields read here
        // changed.
    }

    /**
     * Kept out of AppFeatureSettings and read from the same store. It is false until the setter
     * has run once.
     */
    val startupPermissionsRequestedFlow: Flow<Boolean> = context.getFeatureSettingsDataStore().data.map { preferences ->
        // Each upstream snapshot yields one Boolean, and repeated equal values are passed on
        // unfiltered.
        // A missing key reads as false, so a fresh install reports permissions as not yet
        // requested.
        preferences[KEY_STARTUP_PERMISSIONS_REQUESTED] ?: false
    }

    /**
     * Each setter runs its own edit transaction. Calling two setters in a row produces two
     * separate emissions on settingsFlow.
     */
    /** Diagnostics toggle. */
    suspend fun setDiagnosticsEnabled(enabled: Boolean) {
        // Written as a plain boolean; readers see it after the edit commits.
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
        // Stores enum names comma-joined in list order; enum names contain no commas.
        context.getFeatureSettingsDataStore().edit { it[KEY_SELECTED_CODECS] = safe.joinToString(",") { codec -> codec.name } }
    }

    /**
     * Separate key from KEY_DND_SCHED_ENABLED, which setDndSchedule writes.
     */
    suspend fun setDndEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { it[KEY_DND_ENABLED] = enabled }
    }

    /** Always-on priority mode toggle. */
    suspend fun setAlwaysOnPriorityMode(enabled: Boolean) {
        // Replaces the previous flag outright; no other preference is changed.
        context.getFeatureSettingsDataStore().edit { it[KEY_ALWAYS_ON_PRIORITY] = enabled }
    }

    /**
     * Sets only this flag; other preferences in the same set stay untouched.
     */
    suspend fun setSessionAuthenticated(authenticated: Boolean) {
        context.getFeatureSettingsDataStore().edit { preferences ->
            preferences[AppSettingsPreferences.KEY_SESSION_AUTHENTICATED] = authenticated
        }
    }

    /**
     * Only toggles keep-alive; the interval is stored separately and stays unchanged.
     */
    suspend fun setOptionsKeepAliveEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { preferences ->
            preferences[AppSettingsPreferences.KEY_OPTIONS_KEEPALIVE_ENABLED] = enabled
        }
    }

    suspend fun setOptionsKeepAliveIntervalSec(seconds: Int) {
        context.getFeatureSettingsDataStore().edit { preferences ->
            // Out-of-range values are clamped rather than rejected, so 2 becomes 5 and 300 becomes 120.
            preferences[AppSettingsPreferences.KEY_OPTIONS_KEEPALIVE_INTERVAL_SEC] = seconds.coerceIn(5, 120)
        }
    }

    /**
     * The enum name is the stored form, so renaming a ThemeMode constant makes saved values read
     * back as the default.
     */
    suspend fun setThemeMode(mode: ThemeMode) {
        context.getFeatureSettingsDataStore().edit { preferences ->
            // Stored by enum name, so renaming a constant breaks reading older values.
            preferences[AppSettingsPreferences.KEY_THEME_MODE] = mode.name
        }
    }

    /**
     * Stores the biometric lock flag; only this one key is touched.
     */
    suspend fun setBiometricLockEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { it[KEY_BIOMETRIC_LOCK_ENABLED] = enabled }
    }

    suspend fun setAdaptiveHeartbeatEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { it[KEY_ADAPTIVE_HEARTBEAT_ENABLED] = enabled }
    }

    /**
     * Writes this flag into the mutable preferences and overwrites any value already there.
     */
    suspend fun setSmartBatteryModeEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { preferences ->
            preferences[AppSettingsPreferences.KEY_SMART_BATTERY_ENABLED] = enabled
        }
    }

    suspend fun setGlobalCallRecordingEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { preferences ->
            preferences[AppSettingsPreferences.KEY_GLOBAL_CALL_RECORDING] = enabled
        }
    }

    suspend fun setVoicemailAccessCode(code: String) {
        context.getFeatureSettingsDataStore().edit { preferences ->
            // Leading and trailing spaces are dropped, so " 1234 " is stored as "1234".
            preferences[AppSettingsPreferences.KEY_VOICEMAIL_ACCESS_CODE] = code.trim()
        }
    }

    /** Audio normalization toggle. */
    suspend fun setAudioNormalizationEnabled(enabled: Boolean) {
        // Stages the boolean in this edit; it takes effect once the edit commits.
        context.getFeatureSettingsDataStore().edit { it[KEY_AUDIO_NORMALIZATION] = enabled }
    }

    /**
     * Overwrites this flag alone; nothing here reads or checks any other key.
     */
    suspend fun setVadEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { preferences ->
            preferences[AppSettingsPreferences.KEY_VAD_ENABLED] = enabled
        }
    }

    /** CNG toggle. */
    suspend fun setCngEnabled(enabled: Boolean) {
        // Overwrites the stored CNG flag with the given value.
        context.getFeatureSettingsDataStore().edit { it[KEY_CNG_ENABLED] = enabled }
    }

    /** Acoustic Echo Cancellation toggle. */
    suspend fun setAecEnabled(enabled: Boolean) {
        // Overwrites any stored value; it persists only when the enclosing DataStore edit completes.
        context.getFeatureSettingsDataStore().edit { it[KEY_AEC_ENABLED] = enabled }
    }

    /**
     * Replaces the stored flag and leaves every other key in these preferences unchanged.
     */
    suspend fun setHapticsEnabled(enabled: Boolean) {
        context.getFeatureSettingsDataStore().edit { preferences ->
            preferences[AppSettingsPreferences.KEY_HAPTICS_ENABLED] = enabled
        }
    }

    /**
     * All three flags are written in one edit, so collectors never see a mix of old and new
     * patterns.
     */
    suspend fun setVibrationPatterns(inbound: Boolean, answer: Boolean, missed: Boolean) {
        // All three flags go into one preferences set, so they are persisted together.
        context.getFeatureSettingsDataStore().edit {
            it[KEY_VIB_INBOUND] = inbound
            it[KEY_VIB_ANSWER] = answer
            it[KEY_VIB_MISSED] = missed
        }
    }

    /** Call Intelligence toggle. */
    suspend fun setCallIntelligenceEnabled(enabled: Boolean) {
        // Single-key write; other preferences in the same edit are left untouched.
        context.getFeatureSettingsDataStore().edit { it[KEY_CALL_INTELLIGENCE] = enabled }
    }

    /**
     * Every schedule field is written in one edit, so the flow never emits a half-updated
     * schedule.
     * All eight keys are written in one call, so they commit together.
     */
    suspend fun setDndSchedule(config: DndScheduleConfig) {
        context.getFeatureSettingsDataStore().edit { with(it) {
            this[AppSettingsPreferences.KEY_DND_SCHED_ENABLED]      = config.enabled
            this[AppSettingsPreferences.KEY_DND_WORK_HOURS]         = config.workHoursEnabled
            this[AppSettingsPreferences.KEY_DND_NIGHT_TIME]         = config.nightTimeEnabled
            this[AppSettingsPreferences.KEY_DND_CUSTOM_ENABLED]     = config.customEnabled
            // Clamped, not rejected: hour 25 stores 23, hour -1 stores 0.
            this[AppSettingsPreferences.KEY_DND_CUSTOM_START_HOUR]  = config.customStartHour.coerceIn(0, 23)
            // Minutes likewise: 75 stores 59.
            this[AppSettingsPreferences.KEY_DND_CUSTOM_START_MIN]   = config.customStartMinute.coerceIn(0, 59)
            this[AppSettingsPreferences.KEY_DND_CUSTOM_END_HOUR]    = config.customEndHour.coerceIn(0, 23)
            this[AppSettingsPreferences.KEY_DND_CUSTOM_END_MIN]     = config.customEndMinute.coerceIn(0, 59)
        } }
    }

    /**
     * Defaults to true because callers normally only mark the request as done.
     * Setting false clears the flag, since the Boolean is stored as given.
     */
    suspend fun setStartupPermissionsRequested(requested: Boolean = true) {
        context.getFeatureSettingsDataStore().edit { preferences ->
            preferences[AppSettingsPreferences.KEY_STARTUP_PERMISSIONS_REQUESTED] = requested
        }
    }

    /**
     * Defaults to true so the prompt can be marked dismissed with no argument.
     */
    suspend fun setBatteryPromptDismissed(dismissed: Boolean = true) {
        // Passing false overwrites an earlier dismissal with false.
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
