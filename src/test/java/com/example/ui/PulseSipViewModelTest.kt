/*
 * Tests PulseSipViewModel by getting it from a ViewModelStore and collecting its flows in a scope
 * that plays the screens, against Python servers for the PBX, the entitlement API and
 * provisioning. setUp installs the in-memory keystore, points the entitlement base URL at a fresh
 * server and wipes the stores. Each test then seeds preferences or the vault through io, opens the
 * view model, calls it, and waits for notices, settings, PBX lines or state. The view model's work
 * runs on the main looper, so every wait drives that looper. tearDown undoes everything in a fixed
 * order: collectors, view model, pending looper work, engine, stores, servers, then the system
 * property.
 */
package com.example.ui

import android.os.Looper
import androidx.datastore.preferences.core.edit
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
import com.example.security.getFeatureSettingsDataStore
import com.example.testing.FakeAndroidKeyStore
import com.example.testing.StubServer
import com.example.testing.releaseEngine
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    /**
     * This is a getter, so each access reads the application that Robolectric made for the current
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as PulseSipApplication
    private val container get() = app.container
    private val prefs get() = container.appSettingsPreferences
    private val viewModels = ViewModelStore()
    private lateinit var vm: PulseSipViewModel
    /** Stands in for the screens: collects what they collect while shown. */
    private val screen = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    /**
     * Appended from the collector on whatever thread emits while waits read it; iteration in
     * awaitNotice also locks the list, as a synchronized list requires.
     */
    private val notices = Collections.synchronizedList(mutableListOf<String>())
    private val stubs = mutableListOf<StubServer>()
    /**
     * Captured when the test instance is built, before setUp overrides it, so tearDown can restore
     * it.
     */
    private val configuredLicenceUrl = System.getProperty(EntitlementApiClient.BASE_URL_PROPERTY)
    private var pbxServer: StubServer? = null
    /**
     * Started on first use only, then cached and closed with the other servers; the three accounts
     * cover the provisioning test's three registrations.
     */
    private val pbx: StubServer
        get() = pbxServer ?: stub("pbx.py", "--account", "1001:secret", "--account", "1002:pw2", "--account", "1003:pw3")
            .also { pbxServer = it }

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        // The entitlement server is started and the property set before any test opens the view
        // model.
        System.setProperty(EntitlementApiClient.BASE_URL_PROPERTY, "${stub("entitlement_server.py").baseUrl}/pulsesip/")
        signOutAndWipe()
    }

    /** The stores outlive a test's application: each test starts, and leaves, signed out with default settings and an empty vault. */
    private fun signOutAndWipe() {
        // Runs through io because a store edit may have to wait for the main looper.
        io {
            app.getFeatureSettingsDataStore().edit { it.clear() }
            container.vault.wipeVault()
        }
        container.multiAccountStore.clearAll()
    }

    @After
    fun tearDown() {
        // Collectors stop first, then clearing the store clears the view model before the looper
        // settles.
        screen.cancel()
        viewModels.clear()
        // Lets the view model's cancelled work finish on the main looper, where a store write it started may wait.
        settle()
        // The engine belongs to the container, which outlives the view model, so it is released
        // separately.
        releaseEngine(container.sipEngine)
        signOutAndWipe()
        stubs.forEach { it.close() }
        // Restores the value seen at construction, or removes the property if there was none.
        configuredLicenceUrl?.let { System.setProperty(EntitlementApiClient.BASE_URL_PROPERTY, it) }
            ?: System.clearProperty(EntitlementApiClient.BASE_URL_PROPERTY)
    }

    /**
     * Every server is recorded, so tearDown closes it even when a test fails.
     */
    private fun stub(script: String, vararg args: String) = StubServer.start(script, *args).also { stubs += it }

    /** The view model as MainActivity's viewModel() makes it, with the flows the screens collect. */
    private fun openViewModel() {
        // ViewModelProvider caches per store, so a second call in the same test returns the same
        // instance.
        vm = ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory(app))[PulseSipViewModel::class.java]
        screen.launch { vm.snackbarEvents.collect { notices += it } }
        // These are kept collected, as the screens would collect them, because the tests read
        // their current values.
        listOf(vm.featureSettings, vm.vaultMetadata, vm.savedAccounts).forEach { flow -> screen.launch { flow.collect {} } }
        settle()
    }

    /** Runs the main looper (the view model's scope) and lets background work land, until [condition]. */
    private fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // Each pass advances the main looper's clock by 20 ms, then tests the condition before the
        // deadline.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            // The deadline is checked after the condition, so a condition met on the last pass
            // still succeeds; the message lists the notices seen so far.
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what; notices: $notices")
            Thread.sleep(10)
        }
    }

    /**
     * Runs [block] on an IO thread while the main looper keeps running: a store write the view
     * model started runs its edit on the main thread, and a write from here queues behind it.
     */
    private fun <T> io(block: suspend CoroutineScope.() -> T): T {
        // Runs on an IO thread rather than in runBlocking here, which would block the main looper
        // that the store edit may be waiting for.
        val result = CoroutineScope(Dispatchers.IO).async(block = block)
        waitUntil("the stores") { result.isCompleted }
        // The job is already complete, so await returns at once or rethrows the block's exception.
        return runBlocking { result.await() }
    }

    /**
     * Ten passes of 20 ms advance the looper by 200 ms of simulated time.
     */
    private fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(5) }

    /**
     * Matches by prefix, so notices with variable endings still match.
     */
    private fun awaitNotice(text: String) = waitUntil("notice '$text'") { synchronized(notices) { notices.any { it.startsWith(text) } } }

    private fun settings(): AppFeatureSettings = io { prefs.settingsFlow.first() }

    /**
     * Settings are read afresh on every poll.
     */
    private fun awaitSetting(what: String, condition: (AppFeatureSettings) -> Boolean) = waitUntil(what) { condition(settings()) }

    private fun vaulted(): SipCredentials? = io { container.vault.decryptForSession() }

    /** Waits, running the main looper, for the PBX to report a line starting with [prefix] (and holding [part]). */
    private fun pbxSays(prefix: String, part: String = "") {
        // Each poll waits up to 10 ms, and awaitLine discards lines that do not match, so calls
        // must follow the order in which the PBX reports.
        waitUntil("PBX reporting '$prefix'") { pbx.awaitLine(10) { it.startsWith(prefix) && part in it } != null }
    }

    /**
     * Reading pbx.port starts the PBX if it is not already running.
     */
    private fun pbxAccount(user: String, password: String, transport: SipTransport = SipTransport.UDP) = SipCredentials(
        sipUsername = user, sipPassword = password, sipDomain = "127.0.0.1", port = pbx.port, transport = transport, stunServer = ""
    )

    private fun awaitRegistered() = waitUntil("registration") { vm.registrationState.value is SipRegistrationState.Registered }

    @Test
    fun provisioningFromTheApiAJsonBundleAndAQrPayloadEachRegisterAndAWrongTokenFailsVisibly() {
        // Interpolating pbx.port starts the PBX before the backend, so the backend hands out a
        // live port.
        val backend = stub("provisioning_backend.py", "--token", "s3cret", "--account",
            "identifier=alice@example.test,sip_username=1001,sip_password=secret,sip_domain=127.0.0.1,port=${pbx.port},transport=UDP")
        val url = "${backend.baseUrl}/provision"
        openViewModel()

        // A wrong token should end in a 401 notice, with provisioning no longer busy and nothing
        // saved.
        vm.provisionFromApi(url, "alice@example.test", "wrong")
        awaitNotice("Provisioning failed (401)")
        assertFalse(vm.isProvisioning.value)
        assertNull(vaulted())

        vm.provisionFromApi(url, "alice@example.test", "s3cret")
        // Registration follows provisioning, so the PBX line and the registered state are awaited
        // after the notice.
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
        // The vault's display name comes from the QR payload's display=Desk parameter.
        waitUntil("the vault's identity") { vm.vaultMetadata.value.displayName == "Desk" }
        assertFalse(vm.isProvisioning.value)
        // A free user keeps only the account just provisioned.
        assertEquals(listOf("1003"), container.multiAccountStore.accountsFlow.value.map { it.sipUsername })
    }

    @Test
    fun aFreeUserMeetsTheUpgradeSheetForProOptionsWhileFreeOptionsPersist() {
        io {
            prefs.setSelectedCodecs(listOf(AudioCodec.PCMU, AudioCodec.PCMA))
            prefs.setVadEnabled(false)
            prefs.setOptionsKeepAliveIntervalSec(30)
        }
        openViewModel()
        // Each pair pairs an action that needs Pro with the feature its upgrade prompt should
        // name.
        listOf<Pair<() -> Unit, ProFeature>>(
            { vm.toggleCodecSelection(AudioCodec.G722) } to ProFeature.HD_CODECS,
            { vm.setVoicemailAccessCode("*97") } to ProFeature.VOICEMAIL_ACCESS,
            { vm.setVadEnabled(true) } to ProFeature.ADVANCED_AUDIO_INTELLIGENCE,
            { vm.setAlwaysOnPriorityMode(true) } to ProFeature.ALWAYS_ON_BACKGROUND,
        ).forEach { (set, feature) ->
            vm.dismissUpgradeSheet()
            set()
            assertEquals(feature, vm.upgradePromptFeature.value)
        }

        vm.setHapticsEnabled(false)
        // Asking for 2 seconds stores 5, as the notice and the stored setting both confirm.
        vm.setOptionsKeepAliveIntervalSec(2)
        awaitNotice("SIP OPTIONS ping interval set to 5s.")
        awaitSetting("the free options stored") { !it.hapticsEnabled && it.sipOptionsKeepAliveIntervalSec == 5 }
        settings().let {
            assertEquals(listOf(AudioCodec.PCMU, AudioCodec.PCMA), it.selectedCodecs)
            // The refused Pro changes left the seeded values in place: no voicemail code, VAD off,
            // always-on off.
            assertEquals(listOf("", false, false), listOf(it.voicemailAccessCode, it.vadEnabled, it.alwaysOnPriorityMode))
        }
    }

    @Test
    fun vaultVerifiesAndWipesWhileSavedAccountsAreRemovedButSwitchingIsPro() {
        val active = pbxAccount("1001", "secret")
        io {
            container.vault.saveAndEncrypt(active)
            prefs.setSessionAuthenticated(true)
        }
        // Accounts saved while the user was Pro stay listed.
        container.multiAccountStore.upsertAccount(active)
        container.multiAccountStore.upsertAccount(pbxAccount("1002", "pw2"))
        openViewModel()
        // The signed-in session registers again first, as it does when the app starts.
        pbxSays("registered 1001")
        awaitNotice(" [OK] SIP Registration Successful")
        waitUntil("both saved accounts") {
            vm.savedAccounts.value.map { it.sipUsername to it.isActive } == listOf("1001" to true, "1002" to false)
        }
        // Index 1 is 1002, in the order awaited just above.
        val other = vm.savedAccounts.value[1].id

        // Switching accounts is refused with the multi-account prompt, yet removing an account is
        // allowed.
        vm.switchActiveAccount(other)
        assertEquals(ProFeature.MULTI_ACCOUNT, vm.upgradePromptFeature.value)
        vm.removeSavedAccount(other)
        awaitNotice("Removed SIP profile from multi-account vault.")
        waitUntil("one saved account") { vm.savedAccounts.value.map { it.sipUsername } == listOf("1001") }
        assertEquals("1001", vaulted()!!.sipUsername)

        // Background auto-reconnect, in the vault's section: off is free, on is Pro.
        vm.setAutoReconnectBoot(true)
        assertEquals(ProFeature.ALWAYS_ON_BACKGROUND, vm.upgradePromptFeature.value)
        vm.setAutoReconnectBoot(false)
        // The view model's flow changes first; the vault is then checked directly.
        waitUntil("auto-reconnect off") { !vm.vaultMetadata.value.autoReconnectBackground }
        assertFalse(vaulted()!!.autoReconnectBackground)

        vm.verifyVaultIntegrity()
        awaitNotice("AES-256-GCM decryption integrity verified (12B IV).")
        // The masked URI is user@domain:port, with no password shown.
        assertEquals("1001@127.0.0.1:${pbx.port}", vm.vaultVerification.value!!.maskedUri)

        // Wiping also empties the saved accounts, signs the session out and clears the last
        // verification.
        vm.wipeEncryptedVault()
        awaitNotice("Encrypted SIP vault and Keystore key wiped.")
        assertNull(vaulted())
        assertTrue(container.multiAccountStore.accountsFlow.value.isEmpty())
        assertFalse(settings().isSessionAuthenticated)
        assertNull(vm.vaultVerification.value)
        waitUntil("the vault shown empty") { !vm.vaultMetadata.value.isProvisioned }

        // Verifying an empty vault gives a notice and leaves no verification result.
        vm.verifyVaultIntegrity()
        awaitNotice("No encrypted SIP credentials stored in vault")
        assertNull(vm.vaultVerification.value)
    }

    @Test
    fun selfCheckRegistersTheVaultAccountAndTheReportShowsItWhileTheEventLogIsPro() {
        io { container.vault.saveAndEncrypt(pbxAccount("1001", "secret")) }
        openViewModel()
        vm.setDiagnosticsEnabled(true)
        // Turning diagnostics on needs Pro, so the prompt appears at once.
        assertEquals(ProFeature.ADVANCED_AUDIO_INTELLIGENCE, vm.upgradePromptFeature.value)

        vm.runSelfDiagnosticCheck()
        awaitNotice("Self-check complete")
        pbxSays("registered 1001")
        awaitRegistered()
        // The report is checked by substrings; the RTT value varies, so only its prefix is
        // matched.
        val report = vm.buildShareableDiagnosticReport(hasMicPerm = true, hasNotifPerm = false, hasBtPerm = true)
        listOf(
            "Account: 1001@127.0.0.1:${pbx.port} | Transport: UDP:${pbx.port}",
            "Registration: Registered (UDP, RTT=",
            "Permissions: MIC=true, NOTIF=false, BT=true",
            "Last SIP Status: SIP/2.0 200 OK",
            // A free user's event log records nothing.
            "--- Recent Timeline (0 events) ---",
        ).forEach { assertTrue(report, report.contains(it)) }

        vm.setDiagnosticsEnabled(false)
        awaitNotice("Diagnostics turned off.")
    }

    @Test
    fun aSignedInSessionResumesAtStartAndAFreeUsersTlsAccountFallsBackToTcp() {
        io {
            container.vault.saveAndEncrypt(pbxAccount("1001", "secret", SipTransport.TLS))
            prefs.setSessionAuthenticated(true)
        }
        openViewModel()
        // The PBX line must contain " TCP ", and the vault is rewritten to TCP on the same port.
        pbxSays("registered 1001", " TCP ")
        awaitRegistered()
        assertEquals(SipTransport.TCP to pbx.port, vaulted()!!.let { it.transport to it.port })
    }

    @Test
    fun manualSignInNormalisesUserAtHostPortAndRefusesIncompleteCredentials() {
        openViewModel()
        vm.connectSip()
        waitUntil("the no-credentials error") {
            (vm.registrationState.value as? SipRegistrationState.Error)?.message?.startsWith("No valid encrypted SIP credentials") == true
        }
        // Without a password or port, the save is refused and nothing is written to the vault.
        vm.saveManualCredentials(SipCredentials(sipUsername = "1001", sipDomain = "127.0.0.1"))
        awaitNotice("SIP username, password, domain, and valid port (1-65535) are required.")
        assertFalse(vm.isProvisioning.value)
        assertNull(vaulted())

        // A padded sip: URI in the username field is split into username, domain and port.
        vm.saveManualCredentials(SipCredentials(sipUsername = " sip:1001@127.0.0.1:${pbx.port} ", sipPassword = "secret", transport = SipTransport.UDP, stunServer = ""))
        awaitNotice("Saved & AES-256 encrypted: 1001@127.0.0.1:${pbx.port} (Free)")
        pbxSays("registered 1001")
        awaitRegistered()
        assertEquals(listOf("1001", "127.0.0.1", pbx.port), vaulted()!!.let { listOf(it.sipUsername, it.sipDomain, it.port) })
    }

    @Test
    fun turningProOptionsOffIsFreeExceptAutoRecordingAndTheLastCodecStays() {
        io {
            prefs.setVibrationPatterns(inbound = true, answer = true, missed = true)
            prefs.setGlobalCallRecordingEnabled(true)
            prefs.setSelectedCodecs(listOf(AudioCodec.PCMU))
        }
        openViewModel()
        vm.setVibrationPatterns(inbound = false, answer = false, missed = false)
        awaitSetting("vibration off") { !it.vibrationInboundEnabled && !it.vibrationAnswerEnabled && !it.vibrationMissedEnabled }
        // Turning any pattern on needs Pro, while turning them all off did not.
        vm.setVibrationPatterns(inbound = true, answer = false, missed = false)
        assertEquals(ProFeature.ADVANCED_AUDIO_INTELLIGENCE, vm.upgradePromptFeature.value)
        vm.dismissUpgradeSheet()
        // Auto recording needs Pro even to switch it off.
        vm.setGlobalCallRecordingEnabled(false)
        assertEquals(ProFeature.CALL_RECORDING, vm.upgradePromptFeature.value)

        // Waits for the seeded codec to reach the view model before toggling, so the last-codec
        // rule sees it.
        waitUntil("the stored codecs on screen") { vm.featureSettings.value.selectedCodecs == listOf(AudioCodec.PCMU) }
        // Removing the only codec is refused; toggling PCMA appends it after PCMU.
        vm.toggleCodecSelection(AudioCodec.PCMU)
        awaitNotice("At least one audio codec must remain enabled.")
        vm.toggleCodecSelection(AudioCodec.PCMA)
        awaitSetting("PCMA appended") { it.selectedCodecs == listOf(AudioCodec.PCMU, AudioCodec.PCMA) }
        // Recording stays on because switching it off was refused.
        assertTrue(settings().globalCallRecordingEnabled)
    }
}
