/*
 * Acts as a callback taking a DndScheduleConfig and handing that same object to the view model's
 * setDndSchedule.
 */
package com.example

import com.example.domain.model.DndScheduleConfig
import com.example.ui.PulseSipViewModel

internal class DndScheduleSetter(
    private val viewModel: PulseSipViewModel
) : (DndScheduleConfig) -> Unit {
    override fun invoke(config: DndScheduleConfig) {
        viewModel.setDndSchedule(config)
    }
}
