package com.example.ui

import com.example.domain.model.SipCredentials
import kotlinx.coroutines.CoroutineScope

/**
 * Decrypts the stored SIP credentials for dialing voicemail, yielding null on any failure.
 */
internal class DialVoicemailCredentialsLoader(private val viewModel: PulseSipViewModel) {
    /**
     * Null, not an exception, signals that voicemail cannot be dialed with stored credentials.
     */
    suspend operator fun invoke(scope: CoroutineScope): SipCredentials? = try { viewModel.vault.decryptForSession() } catch (e: Throwable) { null }
}
