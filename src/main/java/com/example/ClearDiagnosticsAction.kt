/*
 * Acts as a no-argument callback whose every invocation calls the view model's clearDiagnostics.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class ClearDiagnosticsAction(
    private val viewModel: PulseSipViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearDiagnostics()
    }
}
