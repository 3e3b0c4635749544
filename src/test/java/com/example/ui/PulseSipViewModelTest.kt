package com.example.ui

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.example.PulseSipApplication
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.AudioCodec
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipRegistrationState
import com.example.domain.model.SipTransport
import com.example.entitlement.EntitlementApiClient
import com.example.entitlement.ProFeature
import com.example.testing.FakeAndroidKeyStore
import com.example.testing.StubServer
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The view model's jobs as the UI calls them, built as MainActivity builds it on the application
 * Robolectric creates from the manifest, as a free user (the licence stand-in refuses), against
 * the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner::class)
class PulseSipViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication() as PulseSipApplication
    private val container get() = app.container
    private val prefs get() = container.appSettingsPreferences
    private val viewModels = ViewModelStore()
    private lateinit var vm: PulseSipViewModel
    /** Stands in for the screens: collects what they collect while shown. */
    private val screen = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private val notices = Collections.synchronizedList(mutableListOf<String>())
    private val stubs = mutableListOf<StubServer>()
    private val configuredLicenceUrl = System.getProperty(EntitlementApiClient.BASE_URL_PROPERTY)
    private var pbxServer: StubServer? = null
    private val pbx: StubServer
        get() = pbxServer ?: stub("pbx.py", "--account", "1001:secret", "--account", "1002:pw2", "--account", "1003:pw3")
            .also { pbxServer = it }

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        System.setProperty(EntitlementApiClient.BASE_URL_PROPERTY, "${stub("entitlement_server.py").baseUrl}/pulsesip/")
        // The stores outlive a test's application: each test starts signed out with an empty vault.
        runBlocking {
            container.vault.wipeVault()
            prefs.setSessionAuthenticated(false)
        }
        container.multiAccountStore.clearAll()
    }

    @After
    fun tearDown() {
        screen.cancel()
        viewModels.clear()
        container.sipEngine.disconnectSip()
        stubs.forEach { it.close() }
        configuredLicenceUrl?.let { System.setProperty(EntitlementApiClient.BASE_URL_PROPERTY, it) }
            ?: System.clearProperty(EntitlementApiClient.BASE_URL_PROPERTY)
    }

    private fun stub(script: String, vararg args: String) = StubServer.start(script, *args).also { stubs += it }

    /** The view model as MainActivity's viewModel() makes it, with the flows the screens collect. */
    private fun openViewModel() {
        vm = ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[PulseSipViewModel::class.java]
        screen.launch { vm.snackbarEvents.collect { notices += it } }
        listOf(vm.featureSettings, vm.vaultMetadata, vm.savedAccounts).forEach { flow -> screen.launch { flow.collect {} } }
        settle()
    }

    /** Runs the main looper (the view model's scope) and lets background work land, until [condition]. */
    private fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what; notices: $notices")
            Thread.sleep(10)
        }
    }

    private fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(5) }

    private fun awaitNotice(text: String) = waitUntil("notice '$text'") { synchronized(notices) { notices.any { it.startsWith(text) } } }

    private fun settings(): AppFeatureSettings = runBlocking { prefs.settingsFlow.first() }

    private fun awaitSetting(what: String, condition: (AppFeatureSettings) -> Boolean) = waitUntil(what) { condition(settings()) }

    private fun vaulted(): SipCredentials? = runBlocking { container.vault.decryptForSession() }

    private fun pbxSays(prefix: String) =
        assertNotNull("PBX never reported '$prefix'", pbx.awaitLine(20_000) { it.startsWith(prefix) })

    private fun pbxAccount(user: String, password: String, transport: SipTransport = SipTransport.UDP) = SipCredentials(
        sipUsername = user, sipPassword = password, sipDomain = "127.0.0.1", port = pbx.port, transport = transport, stunServer = ""
    )

    private fun awaitRegistered() = waitUntil("registration") { vm.registrationState.value is SipRegistrationState.Registered }

    @Test
    fun provisioningFromTheApiAJsonBundleAndAQrPayloadEachRegisterAndAWrongTokenFailsVisibly() {
        val backend = stub("provisioning_backend.py", "--token", "s3cret", "--account",
            "identifier=alice@example.test,sip_username=1001,sip_password=secret,sip_domain=127.0.0.1,port=${pbx.port},transport=UDP")
        val url = "${backend.baseUrl}/provision"
        openViewModel()

        vm.provisionFromApi(url, "alice@example.test", "wrong")
        awaitNotice("Provisioning failed (401)")
        assertFalse(vm.isProvisioning.value)
        assertFalse(vm.vaultMetadata.value.isProvisioned)

        vm.provisionFromApi(url, "alice@example.test", "s3cret")
        awaitNotice("Provisioned & AES-256 encrypted: 1001@127.0.0.1:${pbx.port} (Free)")
        pbxSays("registered 1001")
        awaitRegistered()
        awaitNotice(" [OK] SIP Registration Successful")
        awaitSetting("signed in") { it.isSessionAuthenticated }

        vm.importProvisioningJson("""{"extension":"1002","password":"pw2","pbx_host":"127.0.0.1","port":${pbx.port},"transport":"udp","stun_server":""}""")
        awaitNotice("JSON provisioned & AES-256 encrypted: 1002@127.0.0.1:${pbx.port} (Free)")
        pbxSays("registered 1002")

        vm.provisionFromQrPayload("sip:1003:pw3@127.0.0.1:${pbx.port}?transport=udp&display=Desk")
        awaitNotice("QR provisioned & AES-256 encrypted: 1003@127.0.0.1:${pbx.port} (Free)")
        pbxSays("registered 1003")
        waitUntil("the vault's identity") { vm.vaultMetadata.value.displayName == "Desk" }
        assertFalse(vm.isProvisioning.value)
        // A free user keeps only the account just provisioned.
        assertEquals(listOf("1003"), container.multiAccountStore.accountsFlow.value.map { it.sipUsername })
    }
}
