package com.example.security

import androidx.datastore.preferences.core.Preferences

import com.example.domain.model.AppFeatureSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppSettingsPreferencesSpecialMap1(private val upstream: Flow<Preferences>, private val settingsPreferences: AppSettingsPreferences) : Flow<AppFeatureSettings> {
    override suspend fun collect(collector: FlowCollector<AppFeatureSettings>) {
        // Each collect starts a new upstream collection, and every preferences snapshot is mapped
        // once through a fresh collector.
        upstream.collect(AppSettingsPreferencesSpecialMap1Collector(collector, settingsPreferences))
    }
}
