package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

/** Acoustic Echo Cancellation toggle. */
fun MutablePreferences.setAecEnabled(enabled: Boolean) {
    // Overwrites any stored value; it persists only when the enclosing DataStore edit completes.
    this[AppSettingsPreferences.KEY_AEC_ENABLED] = enabled
}
