package com.example.security

import androidx.datastore.preferences.core.MutablePreferences
import com.example.domain.model.DndScheduleConfig

/**
 * All eight keys are written in one call, so they commit together.
 */
fun MutablePreferences.setDndSchedule(config: DndScheduleConfig) {
    this[AppSettingsPreferences.KEY_DND_SCHED_ENABLED]      = config.enabled
    this[AppSettingsPreferences.KEY_DND_WORK_HOURS]         = config.workHoursEnabled
    this[AppSettingsPreferences.KEY_DND_NIGHT_TIME]         = config.nightTimeEnabled
    this[AppSettingsPreferences.KEY_DND_CUSTOM_ENABLED]     = config.customEnabled
    // Clamped, not rejected: hour 25 stores 23, hour -1 stores 0.
    this[AppSettingsPreferences.KEY_DND_CUSTOM_START_HOUR]  = config.customStartHour.coerceIn(0, 23)
    // Minutes likewise: 75 stores 59.
    this[AppSettingsPreferences.KEY_DND_CUSTOM_START_MIN]   = config.customStartMinute.coerceIn(0, 59)
    this[AppSettingsPreferences.KEY_DND_CUSTOM_END_HOUR]    = config.customEndHour.coerceIn(0, 23)
    this[AppSettingsPreferences.KEY_DND_CUSTOM_END_MIN]     = config.customEndMinute.coerceIn(0, 59)
}
