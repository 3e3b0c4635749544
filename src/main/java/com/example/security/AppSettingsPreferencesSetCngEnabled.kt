package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

/** CNG toggle. */
fun MutablePreferences.setCngEnabled(enabled: Boolean) {
    // Overwrites the stored CNG flag with the given value.
    this[AppSettingsPreferences.KEY_CNG_ENABLED] = enabled
}
