package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Separate key from KEY_DND_SCHED_ENABLED, which setDndSchedule writes.
 */
fun MutablePreferences.setDndEnabled(enabled: Boolean) {
    this[AppSettingsPreferences.KEY_DND_ENABLED] = enabled
}
