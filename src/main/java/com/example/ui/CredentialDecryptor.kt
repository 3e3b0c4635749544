package com.example.ui

import com.example.domain.model.SipCredentials
import kotlinx.coroutines.CoroutineScope

/**
 * Decrypts the stored SIP credentials, yielding null on any failure.
 */
internal class CredentialDecryptor(private val viewModel: PulseSipViewModel) {
    /**
     * Any thrown error, not just exceptions, becomes null, meaning no usable credentials.
     */
    suspend operator fun invoke(scope: CoroutineScope): SipCredentials? = try { viewModel.vault.decryptForSession() } catch (e: Throwable) { null }
}
