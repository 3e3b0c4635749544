/*
 * Lets a Boolean toggle be passed as a plain function, forwarding it to setAlwaysOnPriorityMode.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class AlwaysOnPriorityModeSetter(
    private val viewModel: PulseSipViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAlwaysOnPriorityMode(enabled)
    }
}
