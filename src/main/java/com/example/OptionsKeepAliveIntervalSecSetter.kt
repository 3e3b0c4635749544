/*
 * Forwards the Int it receives to setOptionsKeepAliveIntervalSec, with no range check in this
 * class.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class OptionsKeepAliveIntervalSecSetter(
    private val viewModel: PulseSipViewModel
) : (Int) -> Unit {
    override fun invoke(seconds: Int) {
        viewModel.setOptionsKeepAliveIntervalSec(seconds)
    }
}
