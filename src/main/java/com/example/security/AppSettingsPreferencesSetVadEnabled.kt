package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Overwrites this flag alone; nothing here reads or checks any other key.
 */
internal suspend fun setVadEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[AppSettingsPreferences.KEY_VAD_ENABLED] = enabled
}
