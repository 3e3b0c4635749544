package com.example.security

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppSettingsPreferencesSpecialMap2(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each upstream snapshot yields one Boolean, and repeated equal values are passed on
        // unfiltered.
        upstream.collect(AppSettingsPreferencesSpecialMap2Collector(collector))
    }
}
