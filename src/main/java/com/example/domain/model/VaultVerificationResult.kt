/*
 * Immutable record of one check's time, algorithm, key alias, byte sizes and masked URI.
 */
package com.example.domain.model

data class VaultVerificationResult(
    val verifiedAtEpochMs: Long,
    val algorithm: String,
    val keyAlias: String,
    val ivBytes: Int,
    val payloadBytes: Int,
    val maskedUri: String
)
