package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets only this flag; other preferences in the same set stay untouched.
 */
internal suspend fun setSessionAuthenticated(preferences: MutablePreferences, authenticated: Boolean) {
    preferences[AppSettingsPreferences.KEY_SESSION_AUTHENTICATED] = authenticated
}
