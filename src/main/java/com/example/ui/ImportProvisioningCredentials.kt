package com.example.ui

import com.example.domain.model.SipCredentials

/** Returns the decrypted session credentials, or null if decryption fails. */
suspend fun PulseSipViewModel.decryptImportedCredentials(): SipCredentials? {
    // Any exception thrown while decrypting is swallowed, so callers only see null.
    return runCatching { vault.decryptForSession() }.getOrNull()
}
