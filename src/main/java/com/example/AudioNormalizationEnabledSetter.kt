/*
 * Forwards each Boolean it is invoked with to the view model's setAudioNormalizationEnabled,
 * unchanged.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class AudioNormalizationEnabledSetter(
    private val viewModel: PulseSipViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAudioNormalizationEnabled(enabled)
    }
}
