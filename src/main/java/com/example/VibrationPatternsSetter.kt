package com.example

import com.example.ui.PulseSipViewModel

internal class VibrationPatternsSetter(
    private val viewModel: PulseSipViewModel
) : (Boolean, Boolean, Boolean) -> Unit {
    /**
     * Arguments are forwarded positionally, so swapping them here changes which pattern is set.
     */
    override fun invoke(firstPattern: Boolean, secondPattern: Boolean, thirdPattern: Boolean) {
        viewModel.setVibrationPatterns(firstPattern, secondPattern, thirdPattern)
    }
}
