/*
 * Passes each Boolean it receives straight to the view model's setDiagnosticsEnabled.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class DiagnosticsEnabledSetter(
    private val viewModel: PulseSipViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setDiagnosticsEnabled(enabled)
    }
}
