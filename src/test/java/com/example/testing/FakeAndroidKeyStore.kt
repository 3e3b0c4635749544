/*
 * Registers a JCA provider named "AndroidKeyStore" whose KeyStore and AES KeyGenerator services
 * share one process-wide map from alias to SecretKey. A KeyGenerator initialised with a spec
 * records the alias and key size, and generateKey stores fresh random bytes under that alias,
 * where the KeyStore SPI then finds them. Loading and storing the KeyStore do nothing, so the map
 * is the only state. install() must run before anything asks for the "AndroidKeyStore" provider by
 * name.
 */
package com.example.testing

import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Test-only stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks: AES keys
 * generated through KeyGenerator("AES", "AndroidKeyStore") with a KeyGenParameterSpec are kept in
 * memory under their alias, so KeyStoreSipKeyProvider and security-crypto's MasterKey run unchanged.
 */
class FakeAndroidKeyStore : Provider(NAME, "1.0", "In-memory AndroidKeyStore for JVM tests") {
    /**
     * The JCA instantiates these registered class names reflectively with no arguments, so both
     * nested classes need public no-argument constructors.
     */
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) = Unit
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * The keys are copied into a list so the enumeration does not see later changes to the
         * map.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * The date is the time of the query, not the time the key was stored.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // A key that is not a SecretKey fails this cast with ClassCastException.
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    }

    /** Reads alias and size from android.security.keystore.KeyGenParameterSpec by reflection. */
    class AesKeyGenerator : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any spec class with getKeystoreAlias and getKeySize methods works; any other spec
            // throws NoSuchMethodException here.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            // A zero or negative size falls back to 256 bits; 128 stays 128 and gives a 16-byte
            // key.
            bits = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

        /**
         * The byte count is bits / 8, so 256 gives 32 bytes; storing under the alias replaces any
         * key already held there.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        /**
         * Lives in the companion, so every Store and generator instance shares it, and keys
         * survive a reinstall within the same class loader.
         */
        private val keys = ConcurrentHashMap<String, SecretKey>()

        /** (Re)installs the provider, so the one registered belongs to the running test's class loader. */
        fun install() {
            // Removing first means the provider registered under this name is always the instance
            // just created.
            Security.removeProvider(NAME)
            Security.addProvider(FakeAndroidKeyStore())
        }
    }
}
