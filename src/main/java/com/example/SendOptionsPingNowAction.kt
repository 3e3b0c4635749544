/*
 * Acts as a no-argument callback that calls the view model's sendOptionsPingNow each time.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class SendOptionsPingNowAction(
    private val viewModel: PulseSipViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.sendOptionsPingNow()
    }
}
