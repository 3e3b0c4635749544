package com.example.ui

import com.example.domain.model.SipCredentials
import kotlinx.coroutines.CoroutineScope

/**
 * Decrypts the stored SIP credentials for connecting, yielding null on any failure.
 */
internal class ConnectSipCredentialsLoader(private val viewModel: PulseSipViewModel) {
    /**
     * Any failure while decrypting yields null, so callers must handle connecting without
     * credentials.
     */
    suspend operator fun invoke(scope: CoroutineScope): SipCredentials? = try { viewModel.vault.decryptForSession() } catch (e: Throwable) { null }
}
