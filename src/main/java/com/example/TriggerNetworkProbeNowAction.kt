package com.example

import com.example.ui.PulseSipViewModel

/**
 * Zero-argument action; repeated invocations forward repeated calls to the view model.
 */
private class TriggerNetworkProbeNowAction(
    private val viewModel: PulseSipViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.triggerNetworkProbeNow()
    }
}
