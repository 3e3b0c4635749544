@file:JvmName("RingtonePreferencesKt")

package com.example.security

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * One top-level delegate per file name; two active DataStores over one file fail.
 */
internal val Context.ringtonePrefsDataStore by preferencesDataStore(name = "pulsesip_ringtone_prefs")
