package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

/** Always-on priority mode toggle. */
fun MutablePreferences.setAlwaysOnPriorityMode(enabled: Boolean) {
    // Replaces the previous flag outright; no other preference is changed.
    this[AppSettingsPreferences.KEY_ALWAYS_ON_PRIORITY] = enabled
}
