/*
 * Forwards each Boolean it is invoked with to the view model's setOptionsKeepAliveEnabled.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class OptionsKeepAliveEnabledSetter(
    private val viewModel: PulseSipViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setOptionsKeepAliveEnabled(enabled)
    }
}
