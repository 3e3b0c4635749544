/*
 * Acts as a three-Boolean callback that passes inbound, answer and missed to setVibrationPatterns
 * in that same order.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class VibrationPatternsSetter(
    private val viewModel: PulseSipViewModel
) : (Boolean, Boolean, Boolean) -> Unit {
    override fun invoke(inbound: Boolean, answer: Boolean, missed: Boolean) {
        viewModel.setVibrationPatterns(inbound, answer, missed)
    }
}
