/*
 * Stores SIP credentials in encrypted form in a Preferences DataStore and reads them back.
 * saveAndEncrypt turns the credentials into JSON with Moshi, encrypts that JSON with a key from
 * keyProvider, and writes a Base64 blob plus readable metadata fields in one edit.
 * vaultMetadataFlow exposes only those metadata fields and never decrypts anything.
 * decryptForSession and verifyIntegrity reverse the write path. One non-reentrant Mutex serializes
 * saving, decrypting, verifying and wiping.
 */
@file:JvmName("SipCredentialVaultKt")

package com.example.security

import android.content.Context
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipTransport
import com.example.domain.model.VaultMetadata
import com.example.domain.model.VaultVerificationResult
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Declared at top level through the preferencesDataStore delegate, so every Context in the process
 * shares one DataStore instance for this file name.
 */
internal val Context.sipVaultDataStore by preferencesDataStore(name = "pulsesip_encrypted_vault")

/**
 * Secure Credential Vault
 *
 *  - SIP credentials are serialized to JSON and encrypted via AES-256-GCM.
 *  - Ciphertext + IV are persisted to a Preferences DataStore together with
 *    metadata; the key is obtained from the [SipKeyProvider].
 *  - Plaintext is only materialized transiently inside [decryptForSession].
 */
class SipCredentialVault(
    private val dataStore: DataStore<Preferences>,
    private val keyProvider: SipKeyProvider = KeyStoreSipKeyProvider(),
    private val cipher: AesGcmCipher = AesGcmCipher()
) {

    // Goes through applicationContext, so the vault keeps no reference to a shorter-lived Context
    // such as an Activity.
    constructor(context: Context) : this(
        dataStore = context.applicationContext.sipVaultDataStore,
        keyProvider = KeyStoreSipKeyProvider(),
        cipher = AesGcmCipher()
    )

    // kotlinx Mutex is not reentrant. A locked method must never call another locked method from
    // inside its lock, or it would suspend forever.
    private val mutex = Mutex()
    // The reflection adapter lets Moshi build Kotlin data classes through their constructors, so
    // constructor default values apply to fields missing from the JSON.
    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    private val credentialsAdapter = moshi.adapter(SipCredentials::class.java)

    // Emits again on every DataStore change. Absent keys fall back to defaults, so after a wipe it
    // reports isProvisioned false, "Not provisioned", port 5060, TLS and auto-reconnect true.
    val vaultMetadataFlow: Flow<VaultMetadata> = dataStore.data.map { prefs ->
        VaultMetadata(
            isProvisioned = prefs[KEY_IS_PROVISIONED] ?: false,
            displayName = prefs[KEY_META_DISPLAY_NAME].orEmpty(),
            maskedIdentity = prefs[KEY_META_MASKED_ID] ?: "Not provisioned",
            sipDomain = prefs[KEY_META_DOMAIN].orEmpty(),
            port = prefs[KEY_META_PORT] ?: 5060,
            transport = runCatching {
                // valueOf throws for a stored name that matches no enum constant, and runCatching
                // turns that into TLS instead of failing the whole flow.
                SipTransport.valueOf(prefs[KEY_META_TRANSPORT] ?: SipTransport.TLS.name)
            }.getOrDefault(SipTransport.TLS),
            encryptionAlgorithm = "AES-256-GCM",
            keyStoreProvider = keyProvider.providerLabel,
            encryptedAtEpochMs = prefs[KEY_META_ENCRYPTED_AT] ?: 0L,
            ivFingerprint = prefs[KEY_META_IV_FINGERPRINT] ?: "",
            provisioningApiUrl = prefs[KEY_META_PROVISION_URL] ?: "",
            autoReconnectBackground = prefs[KEY_META_AUTO_RECONNECT] ?: true
        )
    }

    /**
     * Encrypts [credentials] and persists ciphertext + metadata.
     * Plaintext is never written to disk.
     */
    suspend fun saveAndEncrypt(credentials: SipCredentials): VaultMetadata = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The timestamp is set before serialization, so it ends up inside the ciphertext
            // rather than only in the metadata.
            val normalized = credentials.copy(updatedAtEpochMs = System.currentTimeMillis())
            val plaintext = credentialsAdapter.toJson(normalized)
            val key = keyProvider.getOrCreateSecretKey()
            val envelope = cipher.encrypt(plaintext, key)
            // NO_WRAP keeps the blob on one line, and both decode sites use the same flag to read
            // it back.
            val packed = Base64.encodeToString(envelope.toPackedByteArray(), Base64.NO_WRAP)
            val fingerprint = envelope.ivFingerprintHex()
            // This is a separate clock read, so encryptedAtEpochMs can be a few milliseconds later
            // than the updatedAtEpochMs inside the payload.
            val now = System.currentTimeMillis()

            // One edit block commits the payload and all metadata together, so the flow never sees
            // a new blob paired with old metadata.
            dataStore.edit { prefs ->
                prefs[KEY_ENCRYPTED_PAYLOAD] = packed
                prefs[KEY_IS_PROVISIONED] = true
                // A blank display name falls back to the username. For example, displayName ""
                // with sipUsername "alice" stores "alice".
                prefs[KEY_META_DISPLAY_NAME] = normalized.displayName.ifBlank { normalized.sipUsername }
                prefs[KEY_META_MASKED_ID] = normalized.maskedSummary()
                prefs[KEY_META_DOMAIN] = normalized.sipDomain
                prefs[KEY_META_PORT] = normalized.port
                prefs[KEY_META_TRANSPORT] = normalized.transport.name
                prefs[KEY_META_ENCRYPTED_AT] = now
                prefs[KEY_META_IV_FINGERPRINT] = fingerprint
                prefs[KEY_META_PROVISION_URL] = normalized.provisioningApiUrl
                prefs[KEY_META_AUTO_RECONNECT] = normalized.autoReconnectBackground
            }

            // Built from the same values that were just written, so callers get the result without
            // waiting for vaultMetadataFlow to emit.
            VaultMetadata(
                isProvisioned = true,
                displayName = normalized.displayName.ifBlank { normalized.sipUsername },
                maskedIdentity = normalized.maskedSummary(),
                sipDomain = normalized.sipDomain,
                port = normalized.port,
                transport = normalized.transport,
                encryptionAlgorithm = "AES-256-GCM",
                keyStoreProvider = keyProvider.providerLabel,
                encryptedAtEpochMs = now,
                ivFingerprint = fingerprint,
                provisioningApiUrl = normalized.provisioningApiUrl,
                autoReconnectBackground = normalized.autoReconnectBackground
            )
        }
    }

    /**
     * Decrypts the stored payload on demand; returns null when nothing is stored.
     */
    suspend fun decryptForSession(): SipCredentials? = withContext(Dispatchers.IO) {
        mutex.withLock {
            // first() reads the current snapshot. return@withLock exits only the lock lambda, so a
            // missing payload makes the whole call return null.
            val packed = dataStore.data.first()[KEY_ENCRYPTED_PAYLOAD] ?: return@withLock null
            val envelope = EncryptedEnvelope.fromPackedByteArray(
                Base64.decode(packed, Base64.NO_WRAP)
            )
            val key = keyProvider.getOrCreateSecretKey()
            val plaintext = cipher.decrypt(envelope, key)
            // Decryption or parse failures are thrown to the caller here, unlike verifyIntegrity,
            // which wraps them in a Result.
            credentialsAdapter.fromJson(plaintext)
        }
    }

    /**
     * Updates the background auto-reconnect flag, re-encrypting the stored
     * credentials if present; otherwise only the metadata flag is written.
     */
    suspend fun setBackgroundAutoReconnect(enabled: Boolean): Any = withContext(Dispatchers.IO) {
        // Runs outside the lock on purpose. decryptForSession and saveAndEncrypt each take the
        // lock in turn, because nesting them would deadlock. The declared type is Any because the
        // two branches return VaultMetadata or the edited Preferences.
        val current = decryptForSession()
        if (current != null) {
            saveAndEncrypt(current.copy(autoReconnectBackground = enabled))
        } else {
            // With nothing stored, only this flag is written. isProvisioned stays unset, so the
            // flow still reports the vault as not provisioned.
            dataStore.edit { it[KEY_META_AUTO_RECONNECT] = enabled }
        }
    }

    /** Runs an end-to-end self-test: decrypt, parse, validate GCM tag. */
    suspend fun verifyIntegrity(): Result<VaultVerificationResult> = withContext(Dispatchers.IO) {
        // runCatching turns every failure, including the error calls below and cipher exceptions,
        // into Result.failure instead of throwing.
        runCatching {
            mutex.withLock {
                val packed = dataStore.data.first()[KEY_ENCRYPTED_PAYLOAD]
                    ?: error("No encrypted SIP credentials stored in vault")
                val envelope = EncryptedEnvelope.fromPackedByteArray(
                    Base64.decode(packed, Base64.NO_WRAP)
                )
                val key = keyProvider.getOrCreateSecretKey()
                val plaintext = cipher.decrypt(envelope, key)
                val parsed = credentialsAdapter.fromJson(plaintext)
                    ?: error("Decrypted payload could not be parsed")
                // The result reports only the byte lengths of the IV and ciphertext plus the
                // masked summary, never their contents.
                VaultVerificationResult(
                    verifiedAtEpochMs = System.currentTimeMillis(),
                    algorithm = "AES-256-GCM / NoPadding",
                    keyAlias = keyProvider.keyAlias,
                    ivBytes = envelope.ivBytes.size,
                    payloadBytes = envelope.cipherBytes.size,
                    maskedUri = parsed.maskedSummary()
                )
            }
        }
    }

    /** Factory reset: wipes ciphertext, metadata, and deletes the key. */
    suspend fun wipeVault() {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // clear also removes the auto-reconnect flag, so the metadata flow goes back to
                // its defaults, including auto-reconnect true.
                dataStore.edit { it.clear() }
                // The key is deleted after the data is cleared. If deleteKey throws, the stored
                // payload is already gone.
                keyProvider.deleteKey()
            }
        }
    }

    // The string names below are the keys written on disk. Renaming one leaves existing stored
    // values unreachable, and readers then see the defaults.
    companion object {
        // Preference keys hold the encrypted blob and its metadata.
        private val KEY_ENCRYPTED_PAYLOAD = stringPreferencesKey("encrypted_payload_b64")
        private val KEY_IS_PROVISIONED = booleanPreferencesKey("vault_is_provisioned")
        private val KEY_META_DISPLAY_NAME = stringPreferencesKey("vault_meta_display_name")
        private val KEY_META_MASKED_ID = stringPreferencesKey("vault_meta_masked_id")
        private val KEY_META_DOMAIN = stringPreferencesKey("vault_meta_domain")
        private val KEY_META_PORT = intPreferencesKey("vault_meta_port")
        private val KEY_META_TRANSPORT = stringPreferencesKey("vault_meta_transport")
        private val KEY_META_ENCRYPTED_AT = longPreferencesKey("vault_meta_encrypted_at")
        private val KEY_META_IV_FINGERPRINT = stringPreferencesKey("vault_meta_iv_fingerprint")
        private val KEY_META_PROVISION_URL = stringPreferencesKey("vault_meta_provision_url")
        private val KEY_META_AUTO_RECONNECT = booleanPreferencesKey("vault_meta_auto_reconnect")
    }
}
