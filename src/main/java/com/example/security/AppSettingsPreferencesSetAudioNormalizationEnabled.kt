package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

/** Audio normalization toggle. */
fun MutablePreferences.setAudioNormalizationEnabled(enabled: Boolean) {
    // Stages the boolean in this edit; it takes effect once the edit commits.
    this[AppSettingsPreferences.KEY_AUDIO_NORMALIZATION] = enabled
}
