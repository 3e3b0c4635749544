package com.example.security

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Preferences DataStore holding the app's feature settings.
 */
internal val Context.featureSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "pulsesip_feature_settings")
