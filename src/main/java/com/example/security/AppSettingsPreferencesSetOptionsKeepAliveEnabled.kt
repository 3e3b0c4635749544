package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Only toggles keep-alive; the interval is stored separately and stays unchanged.
 */
internal suspend fun setOptionsKeepAliveEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[AppSettingsPreferences.KEY_OPTIONS_KEEPALIVE_ENABLED] = enabled
}
