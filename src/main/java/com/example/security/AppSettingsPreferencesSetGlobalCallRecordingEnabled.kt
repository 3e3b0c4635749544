package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Overwrites any earlier value in this in-memory set; the caller persists it.
 */
internal suspend fun setGlobalCallRecordingEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[AppSettingsPreferences.KEY_GLOBAL_CALL_RECORDING] = enabled
}
