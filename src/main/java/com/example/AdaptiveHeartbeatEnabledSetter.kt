/*
 * Adapts a Boolean callback into a call to the view model's setAdaptiveHeartbeatEnabled,
 * forwarding the flag unchanged.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class AdaptiveHeartbeatEnabledSetter(
    private val viewModel: PulseSipViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAdaptiveHeartbeatEnabled(enabled)
    }
}
