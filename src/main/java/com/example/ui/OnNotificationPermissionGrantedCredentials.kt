package com.example.ui

import com.example.domain.model.SipCredentials

/** Returns the decrypted session credentials, or null if decryption fails. */
suspend fun PulseSipViewModel.decryptGrantedNotificationCredentials(): SipCredentials? {
    // Decryption failures of any kind collapse into a null return here.
    return runCatching { vault.decryptForSession() }.getOrNull()
}
