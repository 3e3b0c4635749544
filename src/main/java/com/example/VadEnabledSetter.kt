/*
 * Passes each Boolean it receives straight to the view model's setVadEnabled.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class VadEnabledSetter(
    private val viewModel: PulseSipViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setVadEnabled(enabled)
    }
}
