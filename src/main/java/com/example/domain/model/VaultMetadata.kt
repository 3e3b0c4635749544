/*
 * Carries the settings and encryption details of a SIP account record. Every field has a default,
 * so VaultMetadata() with no arguments gives an unprovisioned record on port 5060 over TLS.
 */
package com.example.domain.model

data class VaultMetadata(
    val isProvisioned: Boolean = false,
    val displayName: String = "",
    val maskedIdentity: String = "Not provisioned",
    val sipDomain: String = "",
    val port: Int = 5060,
    val transport: SipTransport = SipTransport.TLS,
    val encryptionAlgorithm: String = "AES-256-GCM",
    val keyStoreProvider: String = "AndroidKeyStore (Hardware-Backed)",
    val encryptedAtEpochMs: Long = 0L,
    val ivFingerprint: String = "",
    val provisioningApiUrl: String = "",
    val autoReconnectBackground: Boolean = true
)
