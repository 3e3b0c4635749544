package com.example.security

import androidx.datastore.preferences.core.MutablePreferences
import com.example.domain.model.ThemeMode

internal suspend fun setThemeMode(preferences: MutablePreferences, mode: ThemeMode) {
    // Stored by enum name, so renaming a constant breaks reading older values.
    preferences[AppSettingsPreferences.KEY_THEME_MODE] = mode.name
}
