/*
 * Forwards each Boolean it is invoked with to the view model's setGlobalCallRecordingEnabled.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class GlobalCallRecordingEnabledSetter(
    private val viewModel: PulseSipViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setGlobalCallRecordingEnabled(enabled)
    }
}
