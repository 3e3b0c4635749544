package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes this flag into the mutable preferences and overwrites any value already there.
 */
internal suspend fun setSmartBatteryModeEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[AppSettingsPreferences.KEY_SMART_BATTERY_ENABLED] = enabled
}
