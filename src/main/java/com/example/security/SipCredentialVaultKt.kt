@file:JvmName("SipCredentialVaultKt")

package com.example.security

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Kept in its own file, apart from the ringtone preferences store.
 */
internal val Context.sipVaultDataStore by preferencesDataStore(name = "pulsesip_encrypted_vault")
