package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Edit block that stores the voicemail access code with surrounding whitespace removed.
 */
internal class AppSettingsPreferencesSetVoicemailAccessCode2(private val code: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Leading and trailing spaces are dropped, so " 1234 " is stored as "1234".
        preferences[AppSettingsPreferences.KEY_VOICEMAIL_ACCESS_CODE] = code.trim()
    }
}
