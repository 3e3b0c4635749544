/*
 * Builds ProvisioningRepository over a real SipCredentialVault and DynamicBackendClient, with
 * FakeAndroidKeyStore installed before each test. Each check reads back what reached the vault
 * through decryptForSession. The tests cover provisioning from an HTTP backend run by StubServer,
 * and importing a JSON bundle, a QR payload and manual entry. They also cover the vault's
 * integrity check and wipe, and MultiAccountVaultStore's saved accounts. Each successful save
 * replaces the vault's active credentials, so each assertion reads the latest one.
 */
package com.example.data.repository

import com.example.data.remote.DynamicBackendClient
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipTransport
import com.example.security.MultiAccountVaultStore
import com.example.security.SipCredentialVault
import com.example.testing.FakeAndroidKeyStore
import com.example.testing.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Sign-in and provisioning into the encrypted vault, built as AppContainer builds them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProvisioningRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the vault is created in the test body, after setUp has installed the key store.
     */
    private val vault by lazy { SipCredentialVault(app) }
    private val provisioningRepository by lazy { ProvisioningRepository(vault = vault, backendClient = DynamicBackendClient()) }

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    /**
     * The !! fails when the vault is empty. The fields come in a fixed order: username, password,
     * domain, port, transport.
     */
    private suspend fun stored(): List<Any> = vault.decryptForSession()!!.let {
        listOf(it.sipUsername, it.sipPassword, it.sipDomain, it.port, it.transport)
    }

    @Test
    fun provisionFromApiStoresTheBackendAccount() = runBlocking {
        StubServer.start("provisioning_backend.py", "--token", "s3cret", "--account",
            "identifier=alice@example.test,sip_username=1001,sip_password=pw,sip_domain=127.0.0.1,port=5062,transport=UDP").use { backend ->
            val url = "${backend.baseUrl}/provision"
            // A wrong token makes the backend answer 401, and the failure message starts with that
            // status.
            val refused = provisioningRepository.provisionFromApi(url, "alice@example.test", "wrong")
            assertTrue(refused.exceptionOrNull()!!.message!!.startsWith("Provisioning failed (401)"))

            // The identifier is padded with spaces yet still accepted.
            val metadata = provisioningRepository.provisionFromApi(url, " alice@example.test ", "s3cret").getOrThrow()
            // The masked identity takes the form user@domain:port.
            assertEquals("1001@127.0.0.1:5062", metadata.maskedIdentity)
            assertEquals(listOf("1001", "pw", "127.0.0.1", 5062, SipTransport.UDP), stored())
            val creds = vault.decryptForSession()!!
            assertEquals(listOf(url, "s3cret", "127.0.0.1:3478"), listOf(creds.provisioningApiUrl, creds.provisioningToken, creds.stunServer))
        }
    }

    @Test
    fun jsonBundleQrPayloadAndManualCredentialsLandInTheVault() = runBlocking {
        // The bundle has no port, so the port defaults to 5060, and the lower-case "tcp" is read
        // as TCP.
        provisioningRepository.importFromJsonBundle("""{"extension":"2002","password":"pw2","pbx_host":"pbx.example.test","transport":"tcp"}""").getOrThrow()
        assertEquals(listOf("2002", "pw2", "pbx.example.test", 5060, SipTransport.TCP), stored())
        // A bundle with only a username is rejected.
        assertTrue(provisioningRepository.importFromJsonBundle("""{"username":"2003"}""").isFailure)

        // The QR form is sip:user:password@host:port with query parameters; "display" becomes the
        // vault's display name.
        val scanned = ContactsImportHelper.parseQrCredentials("sip:3003:pw3@qr.example.test:5070?transport=udp&display=Desk").getOrThrow()
        provisioningRepository.saveManualCredentials(scanned).getOrThrow()
        assertEquals(listOf("3003", "pw3", "qr.example.test", 5070, SipTransport.UDP), stored())
        assertEquals("Desk", provisioningRepository.vaultMetadataFlow.first()!!.displayName)
        // A password containing @ still parses, because the domain is taken after the last @.
        val atSign = ContactsImportHelper.parseQrCredentials("sip:3004:p@ss@qr.example.test").getOrThrow()
        assertEquals(listOf("p@ss", "qr.example.test"), listOf(atSign.sipPassword, atSign.sipDomain))

        provisioningRepository.saveManualCredentials(SipCredentials(sipUsername = "4004", sipPassword = "pw4", sipDomain = "manual.example.test")).getOrThrow()
        // Manual entry without a port or transport is expected to default to 5060 and TLS.
        assertEquals(listOf("4004", "pw4", "manual.example.test", 5060, SipTransport.TLS), stored())
        // Credentials without a password are rejected.
        assertTrue(provisioningRepository.saveManualCredentials(SipCredentials(sipUsername = "4005", sipDomain = "manual.example.test")).isFailure)
    }

    @Test
    fun vaultVerifiesItsPayloadAndWipeLeavesNothing() = runBlocking {
        provisioningRepository.saveManualCredentials(SipCredentials(sipUsername = "6006", sipPassword = "pw6", sipDomain = "vault.example.test")).getOrThrow()
        val check = provisioningRepository.verifyVaultIntegrity().getOrThrow()
        assertEquals("6006@vault.example.test:5060", check.maskedUri)
        // 12 bytes is the usual IV length for AES-GCM.
        assertEquals(12, check.ivBytes)

        provisioningRepository.wipeVault()
        assertNull(vault.decryptForSession())
        // After a wipe the metadata still exists, but it reports that nothing is provisioned.
        assertFalse(provisioningRepository.vaultMetadataFlow.first()!!.isProvisioned)
        // With nothing stored, the integrity check fails.
        assertTrue(provisioningRepository.verifyVaultIntegrity().isFailure)
    }

    @Test
    fun savedAccountsUpsertSwitchAndRemove() = runBlocking {
        val store = MultiAccountVaultStore(app)
        // Starts from an empty store, so earlier saved accounts do not count.
        store.clearAll()
        val first = SipCredentials(sipUsername = "7001", sipPassword = "pa", sipDomain = "one.example.test")
        val second = SipCredentials(sipUsername = "7002", sipPassword = "pb", sipDomain = "two.example.test")
        store.upsertAccount(first)
        store.upsertAccount(second)
        // The same username and domain with a new password replaces the saved entry in place,
        // keeping its position.
        store.upsertAccount(first.copy(sipPassword = "pa2"))
        // An account with only a username is not saved, so two accounts remain.
        store.upsertAccount(SipCredentials(sipUsername = "7003"))
        assertEquals(listOf("pa2", "pb"), store.accountsFlow.value.map { it.sipPassword })

        // Switching makes the saved account the vault's active one.
        val active = provisioningRepository.saveManualCredentials(store.findAccount(store.accountId(second))!!).getOrThrow()
        // toSummaries marks as active the account whose identity matches the vault's masked
        // identity, here the second one.
        assertEquals(listOf(false, true), store.toSummaries(active.maskedIdentity).map { it.isActive })

        store.removeAccount(store.accountId(first))
        // A fresh store instance reads the accounts back, so the removal was persisted.
        assertEquals(listOf("7002"), MultiAccountVaultStore(app).accountsFlow.value.map { it.sipUsername })
    }
}
