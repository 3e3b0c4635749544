package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Replaces the stored flag and leaves every other key in these preferences unchanged.
 */
internal suspend fun setHapticsEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[AppSettingsPreferences.KEY_HAPTICS_ENABLED] = enabled
}
