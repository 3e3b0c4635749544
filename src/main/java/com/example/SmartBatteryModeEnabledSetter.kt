/*
 * Forwards each Boolean it is invoked with to the view model's setSmartBatteryModeEnabled.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class SmartBatteryModeEnabledSetter(
    private val viewModel: PulseSipViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setSmartBatteryModeEnabled(enabled)
    }
}
