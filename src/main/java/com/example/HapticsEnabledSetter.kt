/*
 * Passes each Boolean it receives straight to the view model's setHapticsEnabled.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class HapticsEnabledSetter(
    private val viewModel: PulseSipViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setHapticsEnabled(enabled)
    }
}
