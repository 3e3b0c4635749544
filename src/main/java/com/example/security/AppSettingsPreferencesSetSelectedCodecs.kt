package com.example.security

import androidx.datastore.preferences.core.MutablePreferences
import com.example.domain.model.AudioCodec

internal suspend fun setSelectedCodecs(preferences: MutablePreferences, safeList: List<AudioCodec>) {
    // Stores enum names comma-joined in list order; enum names contain no commas.
    preferences[AppSettingsPreferences.KEY_SELECTED_CODECS] = safeList.joinToString(",") { it.name }
}
