package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setVibrationPatterns(
    preferences: MutablePreferences,
    inbound: Boolean,
    answer: Boolean,
    missed: Boolean
) {
    // All three flags go into one preferences set, so they are persisted together.
    preferences[AppSettingsPreferences.KEY_VIB_INBOUND] = inbound
    preferences[AppSettingsPreferences.KEY_VIB_ANSWER] = answer
    preferences[AppSettingsPreferences.KEY_VIB_MISSED] = missed
}
