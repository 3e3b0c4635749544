package com.example.ui

import com.example.domain.model.SipCredentials

/** Returns the decrypted session credentials, or null if decryption fails. */
suspend fun PulseSipViewModel.decryptExistingManualCredentials(): SipCredentials? {
    // Callers cannot tell why decryption failed; every exception becomes null.
    return runCatching { vault.decryptForSession() }.getOrNull()
}
