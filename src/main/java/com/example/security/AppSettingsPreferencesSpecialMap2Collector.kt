package com.example.security

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps stored preferences to whether startup permissions were already requested.
 */
class AppSettingsPreferencesSpecialMap2Collector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        // A missing key reads as false, so a fresh install reports permissions as not yet
        // requested.
        downstream.emit(prefs[AppSettingsPreferences.KEY_STARTUP_PERMISSIONS_REQUESTED] ?: false)
    }
}
