package com.example.security

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Preferences DataStore holding the app's feature settings.
 */
private val Context.featureSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "pulsesip_feature_settings")

// JVM name differs from the private property's getter, which would otherwise clash.
@JvmName("featureSettingsDataStoreOf")
internal fun Context.getFeatureSettingsDataStore(): DataStore<Preferences> = featureSettingsDataStore
