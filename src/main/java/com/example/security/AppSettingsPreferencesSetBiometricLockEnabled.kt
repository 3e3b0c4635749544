package com.example.security

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the biometric lock flag; only this one key is touched.
 */
fun MutablePreferences.setBiometricLockEnabled(enabled: Boolean) {
    this[AppSettingsPreferences.KEY_BIOMETRIC_LOCK_ENABLED] = enabled
}
