/*
 * Builds and reads SDP crypto attribute lines for the one suite AES_CM_128_HMAC_SHA1_80. generate
 * fills 30 random bytes and splits them into a 16-byte master key and a 14-byte salt. parse
 * recovers the same split from a remote line's inline payload. Both paths set inlineBase64 to the
 * Base64 of exactly key followed by salt, which toSdpAttributeLine writes back out. Base64 work
 * uses the Android class first and falls back to java.util.Base64 when that call throws.
 */
package com.example.sip

import android.util.Base64
import java.security.SecureRandom

data class SdesCryptoAttribute(
    val tag: Int,
    val cryptoSuite: String,
    val inlineBase64: String,
    val masterKey: ByteArray,
    val masterSalt: ByteArray
) {
    fun toSdpAttributeLine(): String {
        return "a=crypto:$tag $cryptoSuite inline:$inlineBase64"
    }

    // Key and salt are already encoded in inlineBase64, so they are left out of equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SdesCryptoAttribute) return false
        return tag == other.tag &&
            cryptoSuite == other.cryptoSuite &&
            inlineBase64 == other.inlineBase64
    }

    /**
     * Mixes the same three fields that equals compares, so equal attributes always hash alike.
     */
    override fun hashCode(): Int {
        var result = tag
        result = result * 31 + cryptoSuite.hashCode()
        result = result * 31 + inlineBase64.hashCode()
        return result
    }

    companion object {
        const val SUITE_AES_CM_128_HMAC_SHA1_80 = "AES_CM_128_HMAC_SHA1_80"
        private const val MASTER_KEY_LEN = 16
        private const val MASTER_SALT_LEN = 14
        private val secureRandom = SecureRandom()

        fun generate(tag: Int = 1): SdesCryptoAttribute {
            // A single 30-byte buffer makes inlineBase64 encode the key and then the salt, the
            // same layout parse splits apart.
            val keying = ByteArray(MASTER_KEY_LEN + MASTER_SALT_LEN)
            secureRandom.nextBytes(keying)
            val key = keying.copyOfRange(0, MASTER_KEY_LEN)
            val salt = keying.copyOfRange(MASTER_KEY_LEN, keying.size)
            return SdesCryptoAttribute(
                tag = tag,
                cryptoSuite = SUITE_AES_CM_128_HMAC_SHA1_80,
                inlineBase64 = encodeBase64NoWrap(keying),
                masterKey = key,
                masterSalt = salt
            )
        }

        fun parse(rawLine: String): SdesCryptoAttribute? {
            // The "a=crypto:" prefix is optional; "a=crypto:1 AES_CM_128_HMAC_SHA1_80
            // inline:KEY|2^31" splits into tag "1", the suite and "inline:KEY|2^31".
            val normalized = rawLine.trim().removePrefix("a=crypto:").trim()
            val parts = normalized.split(Regex("\\s+"))
            if (parts.size < 3) return null
            val tag = parts[0].toIntOrNull() ?: return null
            val suite = parts[1].trim()
            // Any other suite gives null, so callers only ever get keying this class can split.
            if (!suite.equals(SUITE_AES_CM_128_HMAC_SHA1_80, ignoreCase = true)) return null
            val inlineToken = parts.drop(2)
                .firstOrNull { it.startsWith("inline:", ignoreCase = true) }
                ?: return null
            // Text after the first '|' is dropped, so "inline:KEY|2^31|1:4" keeps only KEY.
            val inlinePayload = inlineToken
                .substringAfter(':')
                .substringBefore('|')
                .trim()
            if (inlinePayload.isBlank()) return null
            val decoded = decodeBase64(inlinePayload) ?: return null
            if (decoded.size < MASTER_KEY_LEN + MASTER_SALT_LEN) return null
            val key = decoded.copyOfRange(0, MASTER_KEY_LEN)
            val salt = decoded.copyOfRange(MASTER_KEY_LEN, MASTER_KEY_LEN + MASTER_SALT_LEN)
            // Payloads longer than 30 bytes are accepted, but only the first 30 are kept and
            // re-encoded, so extra bytes disappear from inlineBase64.
            return SdesCryptoAttribute(
                tag = tag,
                cryptoSuite = SUITE_AES_CM_128_HMAC_SHA1_80,
                inlineBase64 = encodeBase64NoWrap(key + salt),
                masterKey = key,
                masterSalt = salt
            )
        }

        private fun encodeBase64NoWrap(bytes: ByteArray): String {
            return runCatching {
                Base64.encodeToString(bytes, Base64.NO_WRAP)
            }.getOrElse {
                java.util.Base64.getEncoder().encodeToString(bytes)
            }
        }

        private fun decodeBase64(value: String): ByteArray? {
            return runCatching {
                // If the Android decoder throws, the JDK decoder is tried, and a failure there
                // returns null instead of an exception.
                Base64.decode(value, Base64.DEFAULT)
            }.getOrElse {
                runCatching {
                    java.util.Base64.getDecoder().decode(value)
                }.getOrNull()
            }
        }
    }
}
