/*
 * Seals a contact's name, SIP address, department and group as one encrypted JSON blob,
 * Base64-encoded into encryptedPayload, and leaves only a masked label and placeholders in the
 * plain columns. protectForStorage normalizes the fields, serializes them with Moshi, encrypts
 * them with the provider's key and packs the IV and ciphertext through EncryptedEnvelope.
 * revealFromStorage walks the same path in reverse. Both directions share the cipher's associated
 * data and the key alias, so a blob opens only with that pair.
 */
package com.example.security

import android.util.Base64
import com.example.data.local.ContactEntity
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.nio.charset.StandardCharsets

/**
 * Encrypts contact PII for storage and decrypts it when read back.
 */
class ContactCryptoVault(
    private val keyProvider: SipKeyProvider = KeyStoreSipKeyProvider(CONTACTS_KEY_ALIAS)
) {

    private val cipher = AesGcmCipher(CONTACTS_ASSOCIATED_DATA)
    private val moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()
    private val adapter = moshi.adapter(ContactPiiPayload::class.java)

    fun protectForStorage(contact: ContactEntity): ContactEntity {
        // A blank group is stored as "Personal" inside the encrypted copy.
        val normalized = contact.copy(
            displayName = contact.displayName.trim(),
            sipExtensionOrUri = contact.sipExtensionOrUri.trim(),
            department = contact.department.trim(),
            contactGroup = contact.contactGroup.ifBlank { "Personal" }
        )
        val payload = ContactPiiPayload(
            displayName = normalized.displayName,
            sipExtensionOrUri = normalized.sipExtensionOrUri,
            department = normalized.department,
            contactGroup = normalized.contactGroup
        )
        val plaintext = adapter.toJson(payload)
        val key = keyProvider.getOrCreateSecretKey()
        val packed = cipher.encrypt(plaintext, key).toPackedByteArray()
        val encoded = Base64.encodeToString(packed, Base64.NO_WRAP)

        // The copy starts from the caller's contact, not the normalized one, so the plain
        // contactGroup column keeps the caller's value. Only the encrypted payload gets the
        // "Personal" default.
        return contact.copy(
            displayName = maskLabel(payload.displayName),
            sipExtensionOrUri = "[AES-256-GCM]",
            department = "",
            encryptedPayload = encoded
        )
    }

    fun revealFromStorage(contact: ContactEntity): ContactEntity {
        val blob = contact.encryptedPayload
        // Rows that were never protected have no payload and are returned as they are.
        if (blob.isBlank()) return contact

        // Any failure here, such as bad Base64, a malformed envelope, a missing key or failed
        // decryption, returns the stored masked row instead of throwing.
        return runCatching {
            val packed = Base64.decode(blob, Base64.NO_WRAP)
            val envelope = EncryptedEnvelope.fromPackedByteArray(packed)
            val key = keyProvider.getOrCreateSecretKey()
            val plaintext = cipher.decrypt(envelope, key)
            // A null JSON result returns from the whole function with the masked row.
            val payload = adapter.fromJson(plaintext) ?: return contact
            contact.copy(
                displayName = payload.displayName,
                sipExtensionOrUri = payload.sipExtensionOrUri,
                department = payload.department,
                contactGroup = payload.contactGroup.ifBlank { contact.contactGroup }
            )
        }.getOrElse { contact }
    }

    /**
     * For example, "  Alice " becomes "A***", and a blank name becomes "Encrypted".
     */
    private fun maskLabel(name: String): String {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return "Encrypted"
        return "${trimmed.first()}***"
    }

    companion object {
        const val CONTACTS_KEY_ALIAS = "pulsesip_contacts_master_key_v1"
        private val CONTACTS_ASSOCIATED_DATA =
            "PulseSIP.Contacts.AES256GCM.v1".toByteArray(StandardCharsets.UTF_8)
    }
}
