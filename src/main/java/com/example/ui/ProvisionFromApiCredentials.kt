package com.example.ui

import com.example.domain.model.SipCredentials

/** Returns the decrypted session credentials, or null if decryption fails. */
suspend fun PulseSipViewModel.decryptProvisionedCredentials(): SipCredentials? {
    // Any exception from the vault is caught and turned into null.
    return runCatching { vault.decryptForSession() }.getOrNull()
}
