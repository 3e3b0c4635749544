package com.example.ui

import com.example.domain.model.SipRegistrationState

/**
 * Marks the session as authenticated once SIP registration succeeds.
 */
internal class RegistrationStateCollector(private val viewModel: PulseSipViewModel) {
    suspend operator fun invoke(regState: SipRegistrationState) {
        // Only Registered sets the flag; other states never clear it here.
        if (regState is SipRegistrationState.Registered) viewModel.appSettingsPrefs.setSessionAuthenticated(true)
    }
}
