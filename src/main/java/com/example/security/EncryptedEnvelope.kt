/*
 * Packs an IV and ciphertext into one byte array behind a one-byte IV length, parses that layout
 * back, and gives a short hex fingerprint of the IV.
 */
package com.example.security

import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Binary envelope: [ivLen:1byte][iv:N][ciphertext]
 */
data class EncryptedEnvelope(
    val cipherBytes: ByteArray,
    val ivBytes: ByteArray
) {
    fun toPackedByteArray(): ByteArray {
        val buffer = ByteBuffer.allocate(1 + ivBytes.size + cipherBytes.size)
        // The length fits in one byte, and parsing accepts only 12 to 16.
        buffer.put(ivBytes.size.toByte())
        buffer.put(ivBytes)
        buffer.put(cipherBytes)
        return buffer.array()
    }

    fun ivFingerprintHex(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(ivBytes)
        // The first 6 digest bytes give 12 hex characters.
        return digest.take(6).joinToString("") { "%02X".format(it) }
    }

    companion object {
        fun fromPackedByteArray(packed: ByteArray): EncryptedEnvelope {
            // With a 12-byte IV, both checks require at least 17 bytes in total, which leaves at
            // least 4 bytes of ciphertext.
            require(packed.size > 16) { "Corrupted encrypted payload" }
            // Masking with 0xFF reads the length byte as unsigned.
            val ivLen = packed[0].toInt() and 0xFF
            require(ivLen in 12..16 && packed.size > 1 + ivLen) { "Invalid GCM IV length" }
            val iv = packed.copyOfRange(1, 1 + ivLen)
            val cipher = packed.copyOfRange(1 + ivLen, packed.size)
            return EncryptedEnvelope(cipherBytes = cipher, ivBytes = iv)
        }
    }
}
