package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

/** Diagnostics toggle. */
fun MutablePreferences.setDiagnosticsEnabled(enabled: Boolean) {
    // Written as a plain boolean; readers see it after the edit commits.
    this[AppSettingsPreferences.KEY_DIAGNOSTICS_ENABLED] = enabled
}
