package com.example.ui

import com.example.domain.model.SipCredentials
import kotlinx.coroutines.CoroutineScope

/**
 * Decrypts the stored SIP credentials for subscription confirmation, yielding null on any failure.
 */
internal class ConfirmSubscriptionCredentialsLoader(private val viewModel: PulseSipViewModel) {
    /**
     * Every thrown error is swallowed here; a null result means confirmation has no credentials to
     * use.
     */
    suspend operator fun invoke(scope: CoroutineScope): SipCredentials? = try { viewModel.vault.decryptForSession() } catch (e: Throwable) { null }
}
