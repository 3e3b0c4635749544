package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Setting false clears the flag, since the Boolean is stored as given.
 */
internal suspend fun setStartupPermissionsRequested(preferences: MutablePreferences, requested: Boolean) {
    preferences[AppSettingsPreferences.KEY_STARTUP_PERMISSIONS_REQUESTED] = requested
}
