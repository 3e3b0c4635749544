/*
 * Checks DndScheduleConfig.isActiveAt for a day of the week, an hour and a minute. The night-time
 * window is turned off in each schedule, so only the window under test applies. The custom window
 * is expected to span midnight, covering Saturday 23:30 and Sunday 7:59 but not Sunday 8:00. Work
 * hours are expected to cover Monday 9:00 but not Friday 17:00 or Saturday.
 */
package com.example.domain.model

import java.util.Calendar
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DndScheduleConfigTest {

    @Test
    fun customWindowAcrossMidnightMatchesBothSidesAndEndsExclusive() {
        val schedule = DndScheduleConfig(enabled = true, nightTimeEnabled = false, customEnabled = true)
        assertTrue(schedule.isActiveAt(Calendar.SATURDAY, 23, 30))
        assertTrue(schedule.isActiveAt(Calendar.SUNDAY, 7, 59))
        assertFalse(schedule.isActiveAt(Calendar.SUNDAY, 8, 0))
        // With the master flag off, no window applies, even at a time the custom window covers.
        assertFalse(schedule.copy(enabled = false).isActiveAt(Calendar.SUNDAY, 23, 30))
    }

    @Test
    fun workHoursHoldOnWeekdaysOnly() {
        val schedule = DndScheduleConfig(enabled = true, workHoursEnabled = true, nightTimeEnabled = false)
        assertTrue(schedule.isActiveAt(Calendar.MONDAY, 9, 0))
        // 17:00 falls outside, so the work-hours end is exclusive.
        assertFalse(schedule.isActiveAt(Calendar.FRIDAY, 17, 0))
        assertFalse(schedule.isActiveAt(Calendar.SATURDAY, 10, 0))
    }
}
