/*
 * Forwards each Boolean it is invoked with to the view model's setBiometricLockEnabled, unchanged.
 */
package com.example

import com.example.ui.PulseSipViewModel

internal class BiometricLockEnabledSetter(
    private val viewModel: PulseSipViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setBiometricLockEnabled(enabled)
    }
}
