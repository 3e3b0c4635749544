package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

/** Battery prompt dismissal. */
fun MutablePreferences.setBatteryPromptDismissed(dismissed: Boolean) {
    // Passing false overwrites an earlier dismissal with false.
    this[AppSettingsPreferences.KEY_BATTERY_PROMPT_DISMISSED] = dismissed
}
