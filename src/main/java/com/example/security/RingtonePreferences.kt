/*
 * Stores a chosen ringtone URI and its display title in a Preferences DataStore and reads them
 * back. saveCustomRingtone writes both keys in one edit. ringtoneConfigFlow emits a RingtoneConfig
 * on each change, while getRingtoneUri reads one snapshot and falls back to the system default
 * ringtone when no URI is stored.
 */
@file:JvmName("RingtonePreferencesKt")

package com.example.security

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal val Context.ringtonePrefsDataStore by preferencesDataStore(name = "pulsesip_ringtone_prefs")

class RingtonePreferences(private val context: Context) {

    companion object {
        private val KEY_RINGTONE_URI = stringPreferencesKey("custom_ringtone_uri")
        private val KEY_RINGTONE_TITLE = stringPreferencesKey("custom_ringtone_title")
    }

    // Resolved through the application context, so the store is not tied to the lifetime of a
    // passed Activity or Service.
    private val dataStore: DataStore<Preferences> = context.applicationContext.ringtonePrefsDataStore

    // A missing URI becomes an empty string, and a missing or blank title reads as the system
    // default label.
    val ringtoneConfigFlow: Flow<RingtoneConfig> = dataStore.data.map { preferences ->
        val rawUri = preferences[KEY_RINGTONE_URI].orEmpty()
        val rawTitle = preferences[KEY_RINGTONE_TITLE].orEmpty().ifBlank { "System Default Ringtone" }
        RingtoneConfig(
            uriString = rawUri,
            title = rawTitle
        )
    }

    suspend fun saveCustomRingtone(uriString: String?, title: String?) {
        dataStore.edit { prefs ->
            if (uriString.isNullOrBlank()) {
                prefs.remove(KEY_RINGTONE_URI)
                prefs[KEY_RINGTONE_TITLE] = "System Default Ringtone"
            } else {
                prefs[KEY_RINGTONE_URI] = uriString
                prefs[KEY_RINGTONE_TITLE] = title.orEmpty().ifBlank { "Custom Ringtone" }
            }
        }
    }

    suspend fun getRingtoneUri(): Uri {
        val prefs = dataStore.data.first()
        val rawUri = prefs[KEY_RINGTONE_URI]
        return if (rawUri.isNullOrBlank()) {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        } else {
            Uri.parse(rawUri)
        }
    }
}
