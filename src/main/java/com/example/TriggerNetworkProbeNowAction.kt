/*
 * Acts as a no-argument callback that calls the view model's triggerNetworkProbeNow each time.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class TriggerNetworkProbeNowAction(
    private val viewModel: PulseSipViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.triggerNetworkProbeNow()
    }
}
