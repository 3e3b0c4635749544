/*
 * Encrypts UTF-8 strings with AES-GCM and decrypts them again, binding each call to the associated
 * data given at construction. encrypt returns an EncryptedEnvelope that pairs the ciphertext with
 * its IV. decrypt needs that envelope, the same key and the same associated data. Each call builds
 * its own Cipher, so no cipher state is shared between calls.
 */
package com.example.security

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AesGcmCipher(
    private val associatedData: ByteArray = DEFAULT_AAD,
) {
    fun encrypt(
        plaintext: String,
        secretKey: SecretKey,
    ): EncryptedEnvelope {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val plaintextBytes = plaintext.toByteArray(Charsets.UTF_8)

        return try {
            if (secretKey.encoded == null) {
                // Key material is not exportable (e.g. hardware-backed), so let the provider choose the IV
                cipher.init(Cipher.ENCRYPT_MODE, secretKey)
                // Associated data must be fed after init and before doFinal; it is authenticated
                // but not encrypted.
                cipher.updateAAD(associatedData)
                val encryptedBytes = cipher.doFinal(plaintextBytes)
                // The provider-chosen IV is read back here, because decryption cannot work without
                // it.
                EncryptedEnvelope(encryptedBytes, cipher.iv)
            } else {
                // Each call gets a fresh random 12-byte IV, since reusing an IV with the same key
                // breaks GCM.
                val iv = ByteArray(GCM_IV_LENGTH).also { SecureRandom().nextBytes(it) }
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(GCM_TAG_BITS, iv))
                cipher.updateAAD(associatedData)
                val encryptedBytes = cipher.doFinal(plaintextBytes)
                EncryptedEnvelope(encryptedBytes, iv)
            }
        } finally {
            // Zeroes the byte copy even if encryption throws; the source String is untouched.
            plaintextBytes.fill(0)
        }
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun decrypt(
        envelope: EncryptedEnvelope,
        secretKey: SecretKey,
    ): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val parameterSpec = GCMParameterSpec(GCM_TAG_BITS, envelope.ivBytes)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec)
        cipher.updateAAD(associatedData)

        // doFinal checks the 128-bit tag, so any change to the ciphertext, IV, key or associated
        // data throws AEADBadTagException before any text is returned.
        val decrypted = cipher.doFinal(envelope.cipherBytes)
        return try {
            String(decrypted, Charsets.UTF_8)
        } finally {
            decrypted.fill(0)
        }
    }

    companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * The 16-byte tag is appended, so cipherBytes is the plaintext byte length plus 16.
         */
        const val GCM_TAG_BITS = 128
        const val GCM_IV_LENGTH = 12
        val DEFAULT_AAD = "PulseSIP.SipCredentials.AES256GCM.v1".toByteArray(Charsets.UTF_8)
    }
}
