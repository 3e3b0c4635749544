/*
 * Acts as a no-argument callback that calls the view model's clearDialInput.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class ClearDialInputAction(
    private val viewModel: PulseSipViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearDialInput()
    }
}
