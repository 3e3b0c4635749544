package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setOptionsKeepAliveIntervalSec(preferences: MutablePreferences, seconds: Int) {
    // Out-of-range values are clamped rather than rejected, so 2 becomes 5 and 300 becomes 120.
    preferences[AppSettingsPreferences.KEY_OPTIONS_KEEPALIVE_INTERVAL_SEC] = seconds.coerceIn(5, 120)
}
