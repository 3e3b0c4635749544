/*
 * Wraps the view model as a Boolean callback that passes each value to setAecEnabled.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class AecEnabledSetter(
    private val viewModel: PulseSipViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAecEnabled(enabled)
    }
}
