/*
 * Acts as a Boolean callback that hands its argument straight to the view model's
 * setCallIntelligenceEnabled.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class CallIntelligenceEnabledSetter(
    private val viewModel: PulseSipViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setCallIntelligenceEnabled(enabled)
    }
}
