/*
 * Acts as a no-argument callback that calls the view model's runSelfDiagnosticCheck each time.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class RunSelfDiagnosticCheckAction(
    private val viewModel: PulseSipViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.runSelfDiagnosticCheck()
    }
}
