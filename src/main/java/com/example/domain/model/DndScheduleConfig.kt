package com.example.domain.model

import java.util.Calendar

/**
 * Recurring Do Not Disturb schedule. While [enabled]:
 *  - If [workHoursEnabled] is true, DND is active during 9:00 AM - 5:00 PM every day Mon-Fri.
 *  - If [nightTimeEnabled] is true, DND is active during 10:00 PM - 7:00 AM every day.
 *  - If [customEnabled] is true, DND is active during the custom start/end window every day.
 *  - Windows can overlap freely; DND is on if ANY enabled window is currently active.
 *
 * "Active now" is evaluated each time it is asked for.
 */
data class DndScheduleConfig(
    val enabled: Boolean = false,
    val workHoursEnabled: Boolean = false,
    val nightTimeEnabled: Boolean = true,
    val customEnabled: Boolean = false,
    val customStartHour: Int = 21,
    val customStartMinute: Int = 0,
    val customEndHour: Int = 8,
    val customEndMinute: Int = 0
) {
    /**
     * Evaluates the schedule against the given wall-clock instant. Defaults to ‘now’.
     * Returns false immediately if the master toggle is off.
     */
    fun isActiveNow(calendar: Calendar = Calendar.getInstance()): Boolean {
        if (!enabled) return false
        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        return isActiveAt(dayOfWeek, hour, minute)
    }

    /**
     * Evaluates the schedule against an explicit day-of-week and time-of-day,
     * without touching ‘Calendar.getInstance()’.
     */
    fun isActiveAt(dayOfWeek: Int, hourOfDay: Int, minuteOfHour: Int): Boolean {
        // This check is repeated here because callers may call this directly, without going
        // through isActiveNow.
        if (!enabled) return false
        // Calendar.DAY_OF_WEEK constants: SUNDAY=1, MONDAY=2, … SATURDAY=7.
        val minuteOfDay = hourOfDay * 60 + minuteOfHour
        // Sunday (1) and Saturday (7) fall outside the range 2 to 6.
        val isWeekday = dayOfWeek in Calendar.MONDAY..Calendar.FRIDAY

        if (workHoursEnabled && isWeekday && isInWindow(minuteOfDay, 9 * 60, 17 * 60)) return true
        // The night window runs from 1320 to 420 and crosses midnight. It matches 22:00 to 23:59
        // and 00:00 to 06:59 on every day, weekends included.
        if (nightTimeEnabled && isInWindow(minuteOfDay, 22 * 60, 7 * 60)) return true
        if (customEnabled) {
            // Out-of-range fields are clamped, not rejected: hour 25 becomes 23 and minute 75
            // becomes 59, giving 1439. The defaults give start 1260 and end 480, a window across
            // midnight where 23:30 and 07:59 match but 08:00 does not.
            val start = customStartHour.coerceIn(0, 23) * 60 + customStartMinute.coerceIn(0, 59)
            val end = customEndHour.coerceIn(0, 23) * 60 + customEndMinute.coerceIn(0, 59)
            if (isInWindow(minuteOfDay, start, end)) return true
        }
        return false
    }

    /** Short human-readable summary, e.g. for a list subtitle. */
    fun summaryLabel(): String {
        if (!enabled) return "Schedule off"
        val parts = mutableListOf<String>()
        if (workHoursEnabled) parts.add("Work Hours (9a-5p M-F)")
        if (nightTimeEnabled) parts.add("Night Time (10p-7a)")
        if (customEnabled) {
            parts.add(
                "Custom (%02d:%02d-%02d:%02d)".format(
                    customStartHour,
                    customStartMinute,
                    customEndHour,
                    customEndMinute
                )
            )
        }
        // A schedule that is enabled with no window selected gets its own label; isActiveAt then
        // always returns false.
        return if (parts.isEmpty()) "No windows selected" else parts.joinToString(" · ")
    }

    companion object {
        /**
         * True when [minuteOfDay] (a 0-1439 clock value) falls inside the window
         * [startMinute, endMinute). Handles a window that crosses midnight (start later
         * in the day than end). A zero-length window (start == end) never matches --
         * it's treated as "not configured."
         */
        fun isInWindow(minuteOfDay: Int, startMinute: Int, endMinute: Int): Boolean =
            when {
                startMinute == endMinute -> false
                // The end is exclusive, so the 9-to-5 window (540 to 1020) stops matching at
                // exactly 17:00.
                startMinute < endMinute -> minuteOfDay in startMinute until endMinute
                else -> minuteOfDay >= startMinute || minuteOfDay < endMinute
            }
    }
}
