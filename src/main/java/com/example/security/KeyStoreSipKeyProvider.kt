package com.example.security

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Default Android Keystore provider.
 *
 * KEY ALIAS: [DEFAULT_KEY_ALIAS] — single 256-bit AES-GCM key.
 * PROVIDER:  AndroidKeyStore.
 *
 * After [deleteKey], the next [getOrCreateSecretKey] call generates a fresh key.
 */
class KeyStoreSipKeyProvider(
    override val keyAlias: String = DEFAULT_KEY_ALIAS,
) : SipKeyProvider {

    override val providerLabel: String = "AndroidKeyStore (AES-256-GCM)"

    override fun getOrCreateSecretKey(): SecretKey {
        // The keystore must be loaded with a null parameter before AndroidKeyStore can be queried
        // or written.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

        // Re-use existing key if present.
        (keyStore.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }

        // Generate a new key on first use.
        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val builder = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            // No user authentication and no StrongBox requirement are set.
            .setRandomizedEncryptionRequired(true)
        // setUnlockedDeviceRequired exists only from API 28. Passing false keeps the key usable
        // while the device is locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setUnlockedDeviceRequired(false)
        }
        keyGen.init(builder.build())
        // The generated key is stored under keyAlias, so later calls return it through getEntry
        // instead of making another one.
        return keyGen.generateKey()
    }

    override fun deleteKey() {
        // Any failure while opening the keystore or deleting the entry is swallowed, so deleteKey
        // never throws. An absent alias is skipped.
        runCatching {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            if (keyStore.containsAlias(keyAlias)) keyStore.deleteEntry(keyAlias)
        }
    }

    companion object {
        const val DEFAULT_KEY_ALIAS = "pulsesip_sip_master_key_v1"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
    }
}
