package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

/** Call Intelligence toggle. */
fun MutablePreferences.setCallIntelligenceEnabled(enabled: Boolean) {
    // Single-key write; other preferences in the same edit are left untouched.
    this[AppSettingsPreferences.KEY_CALL_INTELLIGENCE] = enabled
}
