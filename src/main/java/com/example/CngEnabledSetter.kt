/*
 * Passes each Boolean it receives straight to the view model's setCngEnabled.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class CngEnabledSetter(
    private val viewModel: PulseSipViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setCngEnabled(enabled)
    }
}
