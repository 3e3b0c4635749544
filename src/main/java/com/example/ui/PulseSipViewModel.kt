/*
 * Holds the state for the SIP dialer's screens. It takes repositories, preferences, the SIP
 * engine, the vault and the entitlement manager from the application container and exposes their
 * streams as StateFlows for the UI to collect. User actions come in through its methods, which
 * usually check Pro entitlement first, then write a preference or call the SIP engine inside
 * viewModelScope, and report results through a buffered snackbar stream. Every way of entering
 * credentials (startup resume, manual save, QR, JSON, API provisioning, account switch) verifies
 * the entitlement, may persist a lower-tier transport and port, and then registers. Several
 * coroutines share UI flags such as the provisioning spinner and the subscription-confirm guard.
 */
package com.example.ui

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.BuildConfig
import com.example.PulseSipApplication
import com.example.data.local.CallRecordingEntity
import com.example.data.local.ContactEntity
import com.example.data.repository.ContactsImportHelper
import com.example.diagnostics.DiagnosticSnapshot
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.AudioCodec
import com.example.domain.model.AudioRoute
import com.example.domain.model.BatterySnapshot
import com.example.domain.model.CallIntelligenceSnapshot
import com.example.domain.model.CallState
import com.example.domain.model.DndScheduleConfig
import com.example.domain.model.SavedSipAccountSummary
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipRegistrationState
import com.example.domain.model.ThemeMode
import com.example.domain.model.VaultMetadata
import com.example.domain.model.VaultVerificationResult
import com.example.domain.model.VoicemailMwiState
import com.example.entitlement.AccountEntitlementSummary
import com.example.entitlement.DomainEntitlementPreview
import com.example.entitlement.EntitlementManager
import com.example.entitlement.ProFeature
import com.example.security.RingtoneConfig
import com.example.service.DndQuickTileService
import com.example.service.PulseNotificationHelper
import com.example.widget.QuickDialWidgetProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PulseSipViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Set by markBillingPortalLaunched and consumed once by
     * refreshEntitlementIfReturningFromBilling. It is volatile so that a write made on one thread
     * is seen by a read on another.
     */
    @Volatile
    private var awaitingBillingPortalReturn: Boolean = false

    /**
     * Keeps the running domain check so that the next checkDomainSubscription call can cancel it.
     * Only the most recent request is left running.
     */
    private var domainCheckJob: Job? = null

    /**
     * The cast throws ClassCastException unless the application object is a PulseSipApplication.
     * Every dependency below is read from this container once, when the view model is built.
     */
    private val container = (application as PulseSipApplication).container

    // Repositories & Preferences
    private val provisioningRepo = container.provisioningRepository
    /**
     * Members marked internal can be reached by code in the same module, including the helper
     * objects that are built with this view model; private members stay inside this class.
     */
    internal val callLogsRepo = container.callLogsRepository
    private val recordingsRepo = container.callRecordingsRepository
    private val ringtonePrefs = container.ringtonePreferences
    internal val appSettingsPrefs = container.appSettingsPreferences
    internal val sipEngine = container.sipEngine
    private val diagnosticLogger = container.diagnosticLogger
    internal val vault = container.vault
    internal val entitlementManager = container.entitlementManager
    private val multiAccountStore = container.multiAccountStore

    /**
     * This is a getter, so it asks the entitlement manager on every access instead of caching the
     * UUID.
     */
    val deviceUuid: String get() = entitlementManager.getDeviceUuid()

    /**
     * Passed straight through from the diagnostic logger, with no sharing policy added here.
     */
    val diagnosticSnapshot: StateFlow<DiagnosticSnapshot> = diagnosticLogger.snapshot

    /**
     * WhileSubscribed(5000) keeps the upstream alive for five seconds after the last collector
     * leaves. Until the flow has been collected once, .value returns a default
     * AppFeatureSettings(). dialVoicemail and toggleCodecSelection read .value directly, so they
     * depend on a collector having started the flow.
     */
    val featureSettings: StateFlow<AppFeatureSettings> = appSettingsPrefs.settingsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AppFeatureSettings())

    /**
     * Eagerly starts collecting at construction and keeps collecting for the whole life of the
     * view model. The null initial value lets the UI tell "not loaded yet" apart from false.
     */
    val startupPermissionsRequested: StateFlow<Boolean?> = appSettingsPrefs.startupPermissionsRequestedFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * The default VaultMetadata() is the value until the vault flow emits.
     * buildShareableDiagnosticReport reads .value synchronously, so it also sees this default if
     * nothing has collected the flow.
     */
    val vaultMetadata: StateFlow<VaultMetadata> = vault.vaultMetadataFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), VaultMetadata())

    /**
     * Same sharing policy as the other preference flows. The default RingtoneConfig() is shown
     * until the stored configuration loads.
     */
    val ringtoneConfig: StateFlow<RingtoneConfig> = ringtonePrefs.ringtoneConfigFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), RingtoneConfig())

    // Pro Entitlement
    val isPro: StateFlow<Boolean> = entitlementManager.isPro

    /**
     * These entitlement flows are exposed as-is, without stateIn, so their initial values and
     * lifetime are whatever the entitlement manager defines.
     */
    val entitlementReason: StateFlow<String> = entitlementManager.entitlementReason

    val seatLimitBanner: StateFlow<String?> = entitlementManager.seatLimitBanner

    val proDowngradeAlertVisible: StateFlow<Boolean> = entitlementManager.proDowngradeAlertVisible

    val domainPreview: StateFlow<DomainEntitlementPreview> = entitlementManager.domainPreview

    val accountSummary: StateFlow<AccountEntitlementSummary> = entitlementManager.accountSummary

    // Multi-Account State
    val savedAccounts: StateFlow<List<SavedSipAccountSummary>> = combine(
        multiAccountStore.accountsFlow,
        vaultMetadata,
    ) { _, meta ->
        multiAccountStore.toSummaries(meta.maskedIdentity)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Call & Registration Status
    val registrationState: StateFlow<SipRegistrationState> = sipEngine.registrationState
    /**
     * The SIP engine owns these flows and updates them; this class only reads them, and never
     * writes call state itself.
     */
    val callState: StateFlow<CallState> = sipEngine.callState
    val activeCall: StateFlow<ActiveCallSession?> = sipEngine.activeCall
    val voicemailMwiState: StateFlow<VoicemailMwiState> = sipEngine.voicemailMwiState
    val isStandbyServiceActive: StateFlow<Boolean> = sipEngine.isStandbyServiceActive
    val batteryState: StateFlow<BatterySnapshot> = sipEngine.batteryState

    val callIntelligenceState: StateFlow<CallIntelligenceSnapshot> = sipEngine.callIntelligenceState

    // Call Logs
    val callLogs = callLogsRepo.callLogsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Contacts
    val contacts = callLogsRepo.contactsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Call Recordings
    val callRecordings = recordingsRepo.recordingsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // VM transient holder flows
    // Digits entered on the dialpad.
    private val _dialInput = MutableStateFlow("")
    /**
     * Read-only view of the dialpad buffer. Only appendDialChar, setDialInput, backspaceDialInput
     * and clearDialInput write it, and placeCall uses it as its default destination.
     */
    val dialInput = _dialInput.asStateFlow()

    private val _isProvisioning = MutableStateFlow(false)
    /**
     * True while a provisioning or account-switch coroutine runs. Each such path sets it back to
     * false on its early-return branches and at its normal end.
     */
    val isProvisioning = _isProvisioning.asStateFlow()

    private val _vaultVerification = MutableStateFlow<VaultVerificationResult?>(null)
    /**
     * Holds the last successful vault check. A failed check or a vault wipe sets it back to null.
     */
    val vaultVerification = _vaultVerification.asStateFlow()

    // In-app upsell prompt
    private val _upgradePromptFeature = MutableStateFlow<ProFeature?>(null)
    /**
     * Non-null while the upgrade sheet should be shown for that feature. dismissUpgradeSheet
     * clears it, and so does the first server confirmation that the user is Pro.
     */
    val upgradePromptFeature = _upgradePromptFeature.asStateFlow()

    private val _isConfirmingSubscription = MutableStateFlow(false)
    /**
     * Lets the UI show progress, and stops confirmSubscriptionWithServer from starting a second
     * check while one is already running.
     */
    val isConfirmingSubscription = _isConfirmingSubscription.asStateFlow()

    // Snackbar events stream
    internal val _snackbarEvents = MutableSharedFlow<String>(extraBufferCapacity = 10)
    /**
     * With extraBufferCapacity = 10, tryEmit succeeds without suspending while at most ten
     * messages wait for collectors. There is no replay, so messages emitted while nothing is
     * collecting are lost. Every tryEmit result in this class is ignored, so a failed emit drops
     * the message silently.
     */
    val snackbarEvents: SharedFlow<String> = _snackbarEvents.asSharedFlow()

    /**
     * The three coroutines below start at construction and run until viewModelScope is cancelled
     * when the view model is cleared.
     */
    init {
        // Collect call events to manage high-visibility alerts
        viewModelScope.launch {
            // A new SnackbarEventCollector is built for each event. collectLatest cancels the
            // handling of an event if a newer event arrives before that handling finishes.
            sipEngine.callEvents.collectLatest { event ->
                SnackbarEventCollector(this@PulseSipViewModel)(event)
            }
        }

        viewModelScope.launch {
            // collectLatest reacts to every state change. Each time the engine enters Registered
            // again, for example after a reconnect, the success snackbar is emitted again.
            sipEngine.registrationState.collectLatest { state ->
                when (state) {
                    is SipRegistrationState.Registered -> {
                        _snackbarEvents.tryEmit(" [OK] SIP Registration Successful ")
                    }
                    is SipRegistrationState.Error -> {
                        // Trigger status event but don't push snackbar redundantly if displaying visual Error Banner
                    }
                    else -> {}
                }
                // Every state, whatever branch the when took, is also passed to
                // RegistrationStateCollector.
                RegistrationStateCollector(this@PulseSipViewModel)(state)
            }
        }

        // Diagnostics follow entitlement and settings; then resume SIP registration
        // for active provisioned profiles on startup
        viewModelScope.launch {
            // first() takes one snapshot of the settings, so this block does not follow later
            // changes. setDiagnosticsEnabled updates the logger directly instead.
            val settings = appSettingsPrefs.settingsFlow.first()
            // Diagnostics need both Pro and the setting. isPro.value is read before any
            // entitlement refresh, so it is whatever the manager holds at this moment.
            diagnosticLogger.isEnabled = isPro.value && settings.diagnosticsEnabled
            val meta = vault.vaultMetadataFlow.first()
            // Registration resumes only when a session was authenticated and the vault holds a
            // provisioned profile. In every other case, startup registers nothing.
            if (settings.isSessionAuthenticated && meta.isProvisioned) {
                // Decryption runs on the IO dispatcher. If it returns null, or the credentials
                // fail isValidForRegistration, the entitlement step is skipped and registration
                // goes ahead directly.
                val creds = withContext(Dispatchers.IO) { CredentialDecryptor(this@PulseSipViewModel)(this) }
                if (creds != null && creds.isValidForRegistration()) {
                    // The entitlement is checked against the stored domain and username before
                    // registering, so that the engine receives the tier before it connects.
                    val syncResult = entitlementManager.verifyAndRefreshEntitlement(
                        sipDomain = creds.sipDomain,
                        sipUsername = creds.sipUsername,
                    )
                    if (syncResult.isPro) {
                        // The current profile is added to the multi-account list only when the
                        // list is empty, so an existing list is not added to on every launch.
                        if (multiAccountStore.accountsFlow.value.isEmpty()) {
                            multiAccountStore.upsertAccount(creds)
                        }
                    } else {
                        // On the Free tier, the stored transport and port are mapped to what that
                        // tier allows.
                        val effectiveTransport = EntitlementManager.effectiveTransportForTier(
                            creds.transport,
                            isPro = false,
                        )
                        val effectivePort = EntitlementManager.effectivePortForDowngrade(
                            currentPort = creds.port,
                            originalTransport = creds.transport,
                            effectiveTransport = effectiveTransport,
                        )
                        // The stored credentials are rewritten only when the mapping changed the
                        // transport or the port. Later credential loads then read the downgraded
                        // values.
                        if (effectiveTransport != creds.transport || effectivePort != creds.port) {
                            provisioningRepo.saveManualCredentials(
                                creds.copy(port = effectivePort, transport = effectiveTransport),
                            )
                        }
                    }
                    // The tier is pushed to the engine before connectAndRegister. The arguments
                    // (true, false) mean startStandbyIfAuto is on and forceReconnect is off, and
                    // both branches pass the same values.
                    sipEngine.onEntitlementUpdated(syncResult.isPro)
                    sipEngine.connectAndRegister(true, false)
                } else {
                    sipEngine.connectAndRegister(true, false)
                }
            }
        }
    }

    /**
     * Lets outside code push a message to the snackbar stream, with the same drop-on-full
     * behaviour as every other emit.
     */
    fun emitNotice(message: String) {
        _snackbarEvents.tryEmit(message)
    }

    fun checkDomainSubscription(
        sipDomain: String,
        sipUsername: String = "",
        immediate: Boolean = false
    ) {
        // Cancelling first means that when calls come in quickly, only the last check keeps
        // running.
        domainCheckJob?.cancel()
        domainCheckJob = viewModelScope.launch {
            // The checker receives immediate and the username and runs inside the new job's own
            // coroutine scope, so cancelling domainCheckJob cancels it too.
            DomainSubscriptionChecker(
                this@PulseSipViewModel,
                immediate = immediate,
                sipDomain = sipDomain,
                sipUsername = sipUsername
            )(this)
        }
    }

    fun onNotificationPermissionGranted() {
        viewModelScope.launch {
            val featureSettings = appSettingsPrefs.settingsFlow.first()
            val creds = withContext(Dispatchers.IO) { decryptGrantedNotificationCredentials() }
            // Three conditions must hold: the session is authenticated, the user is Pro, and the
            // stored credentials do not turn off background reconnect. The last clause is false
            // only for non-null credentials whose autoReconnectBackground is false. For example,
            // with credentials null, authenticated and Pro, the service starts with forceRefresh.
            val canRun = featureSettings.isSessionAuthenticated &&
                entitlementManager.isPro.value &&
                !(creds != null && !creds.autoReconnectBackground)
            if (canRun) {
                sipEngine.startBackgroundStandbyService(forceRefresh = true)
            }
        }
    }

    /** Opens the Pro upgrade sheet for [feature]. */
    fun openUpgradeSheet(feature: ProFeature) {
        _upgradePromptFeature.value = feature
    }

    /** Dismisses the gated-feature upgrade sheet without changing entitlement state. */
    fun dismissUpgradeSheet() {
        _upgradePromptFeature.value = null
    }

    fun dismissSeatLimitBanner() {
        entitlementManager.dismissSeatLimitBanner()
    }

    fun dismissProDowngradeAlert() {
        entitlementManager.dismissProDowngradeAlert()
    }

    // ===== Mobile contacts mirror =====

    private val _showContactsPermissionSettingsDialog = MutableStateFlow(false)
    /**
     * syncMobileContacts sets this to true when the contacts permission is denied. Dismissing it,
     * a later successful read, or a retry that finds the permission granted sets it back to false.
     */
    val showContactsPermissionSettingsDialog: StateFlow<Boolean> =
        _showContactsPermissionSettingsDialog

    /** When the user taps through to system app details, retry contact import on back in the host. */
    @Volatile
    private var pendingContactsSyncAfterSettings: Boolean = false

    fun dismissContactsPermissionSettingsDialog() {
        _showContactsPermissionSettingsDialog.value = false
    }

    /**
     * Call this just before sending the user to the system app-details screen.
     * retryContactsSyncIfPending consumes the flag.
     */
    fun markOpeningSettingsForContactsPermission() {
        pendingContactsSyncAfterSettings = true
    }

    fun retryContactsSyncIfPending(context: Context) {
        val readContactsGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_CONTACTS,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        // The dialog is hidden as soon as the permission is granted, whether or not a settings
        // trip was marked.
        if (readContactsGranted && _showContactsPermissionSettingsDialog.value) {
            _showContactsPermissionSettingsDialog.value = false
        }
        // The sync runs only when a settings trip was marked and the permission is now granted.
        // The flag is cleared before syncing, so one return triggers at most one sync. If the
        // permission is still denied, the flag stays set for the next resume.
        if (!pendingContactsSyncAfterSettings || !readContactsGranted) return
        pendingContactsSyncAfterSettings = false
        syncMobileContacts(context)
    }

    fun dismissBatteryPrompt(persist: Boolean = true) {
        if (persist) {
            viewModelScope.launch { appSettingsPrefs.setBatteryPromptDismissed(true) }
        }
    }

    /** Call immediately before opening the billing portal from the app. */
    fun markBillingPortalLaunched() {
        awaitingBillingPortalReturn = true
    }

    /**
     * Invoked when the host resumes after returning from the billing portal
     * (see [markBillingPortalLaunched]); re-confirms the subscription with the server.
     */
    fun refreshEntitlementIfReturningFromBilling() {
        // The flag is cleared before checking, so repeated resumes start at most one check. The
        // check uses three attempts, with waits of 1.5 s and then 2.5 s, and stays quiet if
        // nothing changed.
        if (!awaitingBillingPortalReturn) return
        awaitingBillingPortalReturn = false
        confirmSubscriptionWithServer(
            retryAttempts = 3,
            quietIfUnchanged = true,
        )
    }

    /** Manual "check now": confirms the subscription with the server in a single attempt. */
    fun forceRefreshEntitlement(quietIfUnchanged: Boolean = false) {
        // A single call, with no back-off. quietIfUnchanged defaults to false, so a manual check
        // always reports its outcome.
        confirmSubscriptionWithServer(1, quietIfUnchanged)
    }

    private fun confirmSubscriptionWithServer(retryAttempts: Int, quietIfUnchanged: Boolean) {
        // The call is ignored while a confirmation is running. The flag is set inside the
        // coroutine and reset in finally, so it clears on early return, on an exception or on
        // cancellation.
        if (_isConfirmingSubscription.value) return
        viewModelScope.launch {
            _isConfirmingSubscription.value = true
            try {
            // Captured before any verification, so the messages below can tell a new upgrade apart
            // from a confirmation of an existing Pro status.
            val wasPro = isPro.value
            val registrationCredentials = withContext(Dispatchers.IO) { ConfirmSubscriptionCredentialsLoader(this@PulseSipViewModel)(this) }
            // Without usable credentials there is nothing to verify. In quiet mode the method
            // exits with no message, and the finally block still resets the running flag.
            if (registrationCredentials == null || !registrationCredentials.isValidForRegistration()) {
                if (!quietIfUnchanged) {
                    _snackbarEvents.tryEmit("Sign in with SIP credentials first to verify subscription status.")
                }
                return@launch
            }

            var result = entitlementManager.verifyAndRefreshEntitlement(
                registrationCredentials.sipDomain,
                registrationCredentials.sipUsername
            )
            // attempts counts the server calls made so far. With retryAttempts = 3 and a server
            // that never reports Pro, the sequence is: call 1, wait 1.5 s, call 2, wait 2.5 s,
            // call 3, stop, giving about 4 s of waiting. With retryAttempts = 1 the loop never
            // runs. The loop exits as soon as a result is Pro.
            var attempts = 1
            // Retry with a short back-off until the server reports Pro or attempts run out
            while (!result.isPro && attempts < retryAttempts) {
                delay(if (attempts == 1) 1500L else 2500L)
                result = entitlementManager.verifyAndRefreshEntitlement(
                    registrationCredentials.sipDomain,
                    registrationCredentials.sipUsername
                )
                attempts++
            }
            // The engine is told the final tier whether or not it changed.
            sipEngine.onEntitlementUpdated(result.isPro)
            if (result.isPro) {
                // The background service starts only if the credentials allow background
                // reconnect. Either way, the profile is then added to or updated in the
                // multi-account store.
                if (registrationCredentials.autoReconnectBackground) {
                    sipEngine.startBackgroundStandbyService()
                }
                multiAccountStore.upsertAccount(registrationCredentials)
                // A first-time upgrade always closes the upgrade sheet and announces itself, even
                // in quiet mode. A Pro status that has not changed is announced only when quiet
                // mode is off.
                if (!wasPro) {
                    _upgradePromptFeature.value = null
                    _snackbarEvents.tryEmit("Subscription confirmed on server! PulseSIP Pro features unlocked.")
                } else if (!quietIfUnchanged) {
                    _snackbarEvents.tryEmit("Pro subscription confirmed: ${result.reason}")
                }
            } else if (!quietIfUnchanged) {
                // A non-Pro result shows the server's reason unless quiet mode is on.
                _snackbarEvents.tryEmit("Subscription check: ${result.reason}")
            }
            } finally {
                _isConfirmingSubscription.value = false
            }
        }
    }

    fun markStartupPermissionsRequested() {
        viewModelScope.launch { appSettingsPrefs.setStartupPermissionsRequested(true) }
    }

    fun appendDialChar(c: Char) {
        // Each key is appended to the buffer and also sent to the engine as DTMF, in that order.
        _dialInput.value += c
        sipEngine.sendDtmf(c)
    }

    fun setDialInput(value: String) {
        _dialInput.value = value
    }

    fun backspaceDialInput() {
        // The guard skips the write when the buffer is already empty.
        if (_dialInput.value.isNotEmpty()) {
            _dialInput.value = _dialInput.value.dropLast(1)
        }
    }

    fun clearDialInput() {
        _dialInput.value = ""
    }

    /**
     * The default destination is the dial buffer at the moment of the call, and the buffer is not
     * cleared after dialing.
     */
    fun placeCall(destination: String = _dialInput.value, displayName: String? = null) {
        val cleanDest = destination.trim()
        // A destination made only of whitespace trims to empty and is rejected with a snackbar
        // before the engine is touched.
        if (cleanDest.isEmpty()) {
            _snackbarEvents.tryEmit("Enter a phone number, extension, or SIP URI to call.")
            return
        }
        sipEngine.placeOutgoingCall(cleanDest, displayName)
    }

    fun dialVoicemail() {
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.VOICEMAIL_ACCESS)
            return
        }
        // Reads the cached settings value, so this is the default until the settings flow has been
        // collected.
        val accessCode = featureSettings.value.voicemailAccessCode.trim()
        if (accessCode.isBlank()) {
            _snackbarEvents.tryEmit("Set your voicemail access code in Settings first.")
            return
        }
        // A code without a placeholder is dialed as it is. A code containing {extension} or <ext>,
        // in any letter case, needs the SIP username put in. For example, "*97<EXT>" with username
        // 1001 becomes "*971001".
        if (!accessCode.contains("{extension}", ignoreCase = true) &&
            !accessCode.contains("<ext>", ignoreCase = true)
        ) {
            placeCall(accessCode, "Voicemail")
            return
        }

        viewModelScope.launch {
            // Credentials are loaded, on IO, only for templated codes, because only those need the
            // username.
            val credentials = withContext(Dispatchers.IO) { DialVoicemailCredentialsLoader(this@PulseSipViewModel)(this) }
            if (credentials == null) {
                _snackbarEvents.tryEmit("Sign in to your SIP account before calling voicemail.")
                return@launch
            }
            val destination = accessCode
                .replace("{extension}", credentials.sipUsername, ignoreCase = true)
                .replace("<ext>", credentials.sipUsername, ignoreCase = true)
            placeCall(destination, "Voicemail")
        }
    }

    fun placeSpeedDialCall(digit: Char): Boolean {
        // Returns false when no contact holds that digit, so the caller can fall back. If several
        // contacts share the digit, the first one in the list wins. contacts.value is an empty
        // list until the contacts flow has been collected.
        val contact = contacts.value.firstOrNull { it.speedDialDigit == digit.toString() } ?: return false
        placeCall(contact.sipExtensionOrUri, contact.displayName)
        return true
    }

    /**
     * These call-control methods pass straight to the engine with no entitlement check or input
     * validation.
     */
    fun answerIncomingCall() = sipEngine.answerIncomingCall()
    fun declineIncomingCall() = sipEngine.declineIncomingCall()
    fun answerWaitingCall() = sipEngine.answerWaitingCall()
    fun declineWaitingCall() = sipEngine.declineWaitingCall()
    fun swapCalls() = sipEngine.swapCalls()
    fun endActiveCall() = sipEngine.endActiveCall()
    fun dismissEndedCall() = sipEngine.dismissEndedCall()

    fun toggleMute() = sipEngine.toggleMute()
    fun toggleSpeaker() = sipEngine.toggleSpeaker()
    fun toggleBluetooth() = sipEngine.toggleBluetooth()
    fun toggleHold() = sipEngine.toggleHold()
    fun setHoldState(hold: Boolean) = sipEngine.setHoldState(hold)
    fun switchAudioRoute(route: AudioRoute) = sipEngine.switchAudioRoute(route)
    fun toggleInCallRecording() {
        // Recording during a call is Pro-only. For a Free user the upgrade sheet opens and nothing
        // reaches the engine.
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.CALL_RECORDING)
            return
        }
        sipEngine.toggleInCallRecording()
    }
    fun sendInCallDtmf(digit: Char) = sipEngine.sendDtmf(digit)
    fun selectOutputDevice(deviceId: Int) = sipEngine.selectOutputDevice(deviceId)
    fun selectMicDevice(deviceId: Int) = sipEngine.selectMicDevice(deviceId)
    fun refreshAudioDevices() = sipEngine.refreshAudioDevices()

    /* --- Calls Recording / Transfer / Conferencing --- */

    fun deleteCallRecording(recording: CallRecordingEntity) {
        // The snackbar follows the delete. If deleteRecording throws, the coroutine ends before
        // the message is sent.
        viewModelScope.launch {
            recordingsRepo.deleteRecording(recording)
            _snackbarEvents.tryEmit("Deleted recording.")
        }
    }

    // Call Transfer
    fun transferCall(target: String) {
        // Entitlement is checked before input, so a Free user with a blank target sees the upgrade
        // sheet, not the validation message. The same order holds for the consult and conference
        // methods below.
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.CALL_TRANSFER)
            return
        }
        if (target.isBlank()) {
            _snackbarEvents.tryEmit("Enter a target extension or SIP URI to transfer.")
            return
        }
        sipEngine.transferCall(target)
    }

    fun startConsultativeCall(target: String) {
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.CALL_TRANSFER)
            return
        }
        if (target.isBlank()) {
            _snackbarEvents.tryEmit("Enter a target extension or SIP URI to consult.")
            return
        }
        sipEngine.startConsultativeCall(target)
    }

    /**
     * Uses the same CALL_TRANSFER gate as blind and consultative transfer, and takes no target
     * argument.
     */
    fun completeWarmTransfer() {
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.CALL_TRANSFER)
            return
        }
        sipEngine.completeWarmTransfer()
    }

    // Three-way Calls Conferencing
    fun startThreeWayConference(target: String) {
        // Merging a third party is gated under CALL_CONFERENCING, separately from transfer.
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.CALL_CONFERENCING)
            return
        }
        if (target.isBlank()) {
            _snackbarEvents.tryEmit("Enter a third-party extension or SIP URI to merge.")
            return
        }
        sipEngine.startThreeWayConference(target)
    }

    /* --- Ringtones Settings --- */

    fun saveCustomRingtone(uriString: String?, title: String?) {
        // A null title appears as "System Default" in the confirmation. The uri, null or not, is
        // passed through to the preferences unchanged.
        viewModelScope.launch {
            ringtonePrefs.saveCustomRingtone(uriString, title)
            _snackbarEvents.tryEmit("Inbound ringtone updated: ${title ?: "System Default"}")
        }
    }

    /* --- Diagnostics & Advanced Settings --- */

    fun setDiagnosticsEnabled(enabled: Boolean) {
        // Only enabling is gated, so turning diagnostics off works for Free users too.
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setDiagnosticsEnabled(enabled)
            // The logger is updated right after the preference is written, without waiting for a
            // settings emission. It stays off unless the user is Pro.
            diagnosticLogger.isEnabled = enabled && isPro.value
            _snackbarEvents.tryEmit(if (enabled) "On-demand diagnostics enabled." else "Diagnostics turned off.")
        }
    }

    fun toggleCodecSelection(codec: AudioCodec) {
        // Codecs in FREE_CODECS can be toggled by anyone. Any other codec needs Pro both to add it
        // and to remove it.
        if (codec !in EntitlementManager.FREE_CODECS && !isPro.value) {
            openUpgradeSheet(ProFeature.HD_CODECS)
            return
        }
        viewModelScope.launch {
            // Reads the cached settings value, so the starting list is the default until settings
            // have been collected.
            val current = featureSettings.value.selectedCodecs
            val next = if (codec in current) {
                // Removing the last enabled codec is refused. Adding a codec puts it at the end of
                // the list. For example, with [A, B], toggling B gives [A], toggling C gives [A,
                // B, C], and toggling A from [A] is refused.
                if (current.size <= 1) {
                    _snackbarEvents.tryEmit("At least one audio codec must remain enabled.")
                    return@launch
                }
                current.filter { it != codec }
            } else {
                current + codec
            }
            appSettingsPrefs.setSelectedCodecs(next)
        }
    }

    /* --- Pro Availability & DND Mode Setters --- */

    fun setDndEnabled(enabled: Boolean) {
        // DND on and off is not Pro-gated; only the schedule is.
        viewModelScope.launch {
            // The tile sync is requested only after the new value has been written.
            appSettingsPrefs.setDndEnabled(enabled)
            // Notify Android's Quick Settings Tile framework to refresh its UI
            DndQuickTileService.requestTileSync(getApplication<Application>())
            // Notify user of DND status
            if (enabled) {
                // Each feature alert in this class uses its own alertKey, from 10 to 18, and names
                // the settings section to open.
                PulseNotificationHelper.postFeatureAlertNotification(
                    context = getApplication<Application>(),
                    title = "Do Not Disturb Enabled",
                    message = "Incoming SIP calls are rejected with 486 Busy and logged as missed.",
                    alertKey = 10,
                    openSettingsSection = "AVAILABILITY_DND"
                )
            }
            _snackbarEvents.tryEmit(if (enabled) "Do Not Disturb enabled — incoming SIP calls rejected silently." else "Do Not Disturb turned off.")
        }
    }

    fun setDndSchedule(schedule: DndScheduleConfig) {
        // Any schedule change, including one that turns the schedule off, needs Pro. Most toggles
        // here gate only enabling.
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.DND_SCHEDULES)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setDndSchedule(schedule)
            if (schedule.enabled) {
                PulseNotificationHelper.postFeatureAlertNotification(
                    context = getApplication<Application>(),
                    title = "DND Automation Schedule Active",
                    message = "Automated quiet hours: ${schedule.summaryLabel()}",
                    alertKey = 11,
                    openSettingsSection = "AVAILABILITY_DND"
                )
            }
            _snackbarEvents.tryEmit("DND schedule updated: ${schedule.summaryLabel()}")
        }
    }

    fun setAlwaysOnPriorityMode(enabled: Boolean) {
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ALWAYS_ON_BACKGROUND)
            return
        }
        viewModelScope.launch {
            // Enabling also starts the standby service before the notification. Disabling only
            // stores the flag; this method does not stop the service.
            appSettingsPrefs.setAlwaysOnPriorityMode(enabled)
            if (enabled) {
                // Start standby priority service
                sipEngine.startBackgroundStandbyService()
                PulseNotificationHelper.postFeatureAlertNotification(
                    context = getApplication<Application>(),
                    title = "Always-On Priority Mode Active",
                    message = "CPU & low-latency Wi-Fi wake locks are engaged for instant inbound SIP rings.",
                    alertKey = 12,
                    openSettingsSection = "ALWAYS_ON_PRIORITY"
                )
                _snackbarEvents.tryEmit("Advanced Always-On Priority Mode active.")
            } else {
                _snackbarEvents.tryEmit("Advanced Always-On Priority Mode disabled.")
            }
        }
    }

    fun setOptionsKeepAliveEnabled(enabled: Boolean) {
        viewModelScope.launch {
            // Not Pro-gated; the flag is stored and confirmed with a snackbar.
            appSettingsPrefs.setOptionsKeepAliveEnabled(enabled)
            _snackbarEvents.tryEmit(
                if (enabled) "SIP OPTIONS keep-alive pings enabled."
                else "SIP OPTIONS keep-alive pings disabled."
            )
        }
    }

    /**
     * The seconds value is passed on with no range check here.
     */
    fun setOptionsKeepAliveIntervalSec(seconds: Int) {
        viewModelScope.launch {
            storeOptionsKeepAliveIntervalSec(seconds)
        }
    }

    fun setAdaptiveHeartbeatEnabled(enabled: Boolean) {
        // Like the other audio and power toggles, only enabling is checked against Pro, so a Free
        // user can still turn off a feature that is already on.
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setAdaptiveHeartbeatEnabled(enabled)
            if (enabled) {
                PulseNotificationHelper.postFeatureAlertNotification(
                    context = getApplication(),
                    title = "Adaptive Battery Heartbeat Enabled",
                    message = "SIP keep-alive interval dynamically scales during low battery.",
                    alertKey = 13,
                    openSettingsSection = "POWER_MODE"
                )
            }
            _snackbarEvents.tryEmit(
                if (enabled) "Adaptive battery heartbeat enabled."
                else "Adaptive battery heartbeat disabled (using fixed interval)."
            )
        }
    }

    fun setSmartBatteryModeEnabled(enabled: Boolean) {
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setSmartBatteryModeEnabled(enabled)
            if (enabled) {
                PulseNotificationHelper.postFeatureAlertNotification(
                    context = getApplication(),
                    title = "Smart Battery Mode Enabled",
                    message = "SDP audio drops to low-CPU 8kHz narrowband when battery falls below 20%.",
                    alertKey = 14,
                    openSettingsSection = "SMART_BATTERY"
                )
            }
            _snackbarEvents.tryEmit(
                if (enabled) "Smart Battery Mode (<20% narrowband audio) enabled."
                else "Smart Battery Mode disabled."
            )
        }
    }

    fun setCallIntelligenceEnabled(enabled: Boolean) {
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setCallIntelligenceEnabled(enabled)
            if (enabled) {
                PulseNotificationHelper.postFeatureAlertNotification(
                    context = getApplication(),
                    title = "Call Intelligence Enabled",
                    message = "Monitoring Wi-Fi & LTE quality with 5-minute anti-flap SIP transport failover.",
                    alertKey = 15,
                    openSettingsSection = "CALL_INTELLIGENCE"
                )
            }
            _snackbarEvents.tryEmit(
                if (enabled) "Call Intelligence (Wi-Fi/LTE 5m monitor) enabled."
                else "Call Intelligence disabled."
            )
        }
    }

    fun triggerNetworkProbeNow() {
        // Always Pro-gated. A Free user gets the upgrade sheet and no probe runs.
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        sipEngine.triggerNetworkProbeNow()
    }

    fun setThemeMode(mode: ThemeMode) {
        viewModelScope.launch {
            appSettingsPrefs.setThemeMode(mode)
        }
    }

    fun setBiometricLockEnabled(enabled: Boolean) {
        // Biometric lock uses the ADVANCED_AUDIO_INTELLIGENCE upgrade sheet, and only enabling is
        // gated.
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setBiometricLockEnabled(enabled)
            if (enabled) {
                PulseNotificationHelper.postFeatureAlertNotification(
                    context = getApplication(),
                    title = "Biometric App & Vault Lock Active",
                    message = "Dialer launch & AES-256 credential controls now require biometric verification.",
                    alertKey = 16,
                    openSettingsSection = "BIOMETRIC_LOCK"
                )
            }
            _snackbarEvents.tryEmit(
                if (enabled) "Biometric app & vault protection enabled."
                else "Biometric protection disabled."
            )
        }
    }

    fun setGlobalCallRecordingEnabled(enabled: Boolean) {
        // Both enabling and disabling automatic recording need Pro.
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.CALL_RECORDING)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setGlobalCallRecordingEnabled(enabled)
            if (enabled) {
                PulseNotificationHelper.postFeatureAlertNotification(
                    context = getApplication(),
                    title = "Auto Call Recording Active",
                    message = "Answered SIP calls are automatically recorded to local private WAV storage.",
                    alertKey = 17,
                    openSettingsSection = "CALL_RECORDING_POLICY"
                )
            }
            _snackbarEvents.tryEmit(
                if (enabled) "Auto call recording enabled for active calls."
                else "Auto recording disabled."
            )
        }
    }

    fun setVoicemailAccessCode(code: String) {
        // Saving any access code needs Pro. The code is stored exactly as given and is trimmed
        // only when dialVoicemail reads it.
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.VOICEMAIL_ACCESS)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setVoicemailAccessCode(code)
            _snackbarEvents.tryEmit("Voicemail access code saved.")
        }
    }

    fun setAudioNormalizationEnabled(enabled: Boolean) {
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setAudioNormalizationEnabled(enabled)
        }
    }

    fun setVadEnabled(enabled: Boolean) {
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setVadEnabled(enabled)
        }
    }

    fun setCngEnabled(enabled: Boolean) {
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setCngEnabled(enabled)
        }
    }

    fun setAecEnabled(enabled: Boolean) {
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setAecEnabled(enabled)
        }
    }

    fun setHapticsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            appSettingsPrefs.setHapticsEnabled(enabled)
        }
    }

    fun setVibrationPatterns(inbound: Boolean, answer: Boolean, missed: Boolean) {
        // The gate applies when any of the three patterns is being enabled. A Free user can set
        // all three to false.
        if ((inbound || answer || missed) && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setVibrationPatterns(inbound, answer, missed)
        }
    }

    /**
     * Force instantly SIP OPTIONS keep-alive ping packets immediately via SIP Engine.
     */
    fun sendOptionsPingNow() {
        sipEngine.sendOptionsPingNow()
    }

    /**
     * Signs out of the SIP session and returns to the login screen.
     */
    fun signOutToLogin() {
        // This method ends the engine session only; it does not touch the vault or the
        // multi-account store, unlike wipeEncryptedVault.
        sipEngine.logOutSession()
        _snackbarEvents.tryEmit("Signed out to SIP Login screen.")
    }

    fun connectSip() {
        viewModelScope.launch {
            val creds = withContext(Dispatchers.IO) {
                ConnectSipCredentialsLoader(this@PulseSipViewModel)(this)
            }
            // With valid credentials, the tier is verified and any needed transport or port change
            // is persisted before registering. With no usable credentials, registration is still
            // attempted below.
            if (creds != null && creds.isValidForRegistration()) {
                // Entitlement verification prior to registration
                val res = entitlementManager.verifyAndRefreshEntitlement(creds.sipDomain, creds.sipUsername)
                val isProUnlocked = res.isPro

                val effectiveTransport = com.example.entitlement.EntitlementManager.effectiveTransportForTier(creds.transport, isProUnlocked)
                val effectivePort = com.example.entitlement.EntitlementManager.effectivePortForDowngrade(creds.port, creds.transport, effectiveTransport)

                // The credentials are written back only when the tier mapping changed the
                // transport or the port.
                if (effectiveTransport != creds.transport || effectivePort != creds.port) {
                    provisioningRepo.saveManualCredentials(
                        creds.copy(
                            transport = effectiveTransport,
                            port = effectivePort
                        )
                    )
                }

                sipEngine.onEntitlementUpdated(isProUnlocked)
            }
            // A forced reconnect is requested only from Error or Offline. While Registering or
            // Registered, forceReconnect is false.
            val shouldForce = registrationState.value is SipRegistrationState.Error || 
                              registrationState.value is SipRegistrationState.Offline
            sipEngine.connectAndRegister(
                startStandbyIfAuto = true,
                forceReconnect = shouldForce
            )
        }
    }

    fun disconnectSip() {
        sipEngine.disconnectSip()
    }

    /**
     * Toggle persistent standby background service (Pro gated).
     */
    fun setBackgroundStandbyEnabled(enabled: Boolean) {
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ALWAYS_ON_BACKGROUND)
            return
        }
        if (enabled) {
            // Starting the service comes first. Registration then follows with startStandbyIfAuto
            // false, since the service was started on the line before.
            sipEngine.startBackgroundStandbyService()
            sipEngine.connectAndRegister(startStandbyIfAuto = false, forceReconnect = false)
            PulseNotificationHelper.postFeatureAlertNotification(
                context = getApplication<Application>(),
                title = "Always-On Background Mode Enabled",
                message = "Persistent unswipable notification active for background SIP calls.",
                alertKey = 18,
                openSettingsSection = "BACKGROUND_STANDBY"
            )
            _snackbarEvents.tryEmit("Background SIP standby service active.")
        } else {
            sipEngine.stopBackgroundStandbyService()
            _snackbarEvents.tryEmit("Background SIP standby stopped.")
        }
    }

    /**
     * Set auto-reconnect boot enabled (Pro gated flag).
     */
    fun setAutoReconnectBoot(enabled: Boolean) {
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ALWAYS_ON_BACKGROUND)
            return
        }
        viewModelScope.launch {
            // The flag is stored through the provisioning repository, not app settings.
            provisioningRepo.updateBackgroundAutoReconnect(enabled)
        }
    }

    fun triggerIncomingCallVerificationTest(autoMiss: Boolean) {
        // Passes autoMiss to the engine's incoming-call test as autoMissForTest.
        sipEngine.triggerIncomingCallTest(autoMissForTest = autoMiss)
    }


    fun provisionFromApi(url: String, identifier: String, token: String) {
        viewModelScope.launch {
            _isProvisioning.value = true

            val provisionResult = provisioningRepo.provisionFromApi(url, identifier, token)
            // If the API fails, the spinner is cleared and the exception message, or a fallback
            // text, is shown; nothing is registered.
            if (provisionResult.isFailure) {
                _isProvisioning.value = false
                _snackbarEvents.tryEmit(
                    provisionResult.exceptionOrNull()?.localizedMessage
                        ?: "Provisioning API request failed"
                )
                return@launch
            }

            // Load provisioned creds from the vault
            val creds = withContext(Dispatchers.IO) {
                decryptProvisionedCredentials()
            }

            // If decryption returns nothing, registration is still forced, without an entitlement
            // check or a confirmation message.
            if (creds != null) {
                applyEntitlementAndRegister(creds, "Provisioned")
            } else {
                // Fallback: connect and register directly
                sipEngine.connectAndRegister(startStandbyIfAuto = true, forceReconnect = true)
            }

            _isProvisioning.value = false
        }
    }

    fun provisionFromQrPayload(rawQr: String) {
        viewModelScope.launch {
            _isProvisioning.value = true

            // A parsing failure and a save failure each stop before registration and clear the
            // spinner. On success, the parsed credentials themselves, not a vault read-back, go to
            // applyEntitlementAndRegister.
            val parsed = ContactsImportHelper.parseQrCredentials(rawQr)
            val credentials = parsed.getOrNull()
            if (credentials == null) {
                _isProvisioning.value = false
                _snackbarEvents.tryEmit(
                    parsed.exceptionOrNull()?.localizedMessage
                        ?: "Unsupported QR code payload"
                )
                return@launch
            }

            val saveResult = provisioningRepo.saveManualCredentials(credentials)
            if (saveResult.isFailure) {
                _isProvisioning.value = false
                _snackbarEvents.tryEmit(
                    saveResult.exceptionOrNull()?.localizedMessage
                        ?: "Failed to encrypt scanned SIP config"
                )
                return@launch
            }

            applyEntitlementAndRegister(credentials, "QR provisioned")
            _isProvisioning.value = false
        }
    }

    fun importProvisioningJson(rawJson: String) {
        viewModelScope.launch {
            _isProvisioning.value = true

            // Follows the same failure and read-back pattern as provisionFromApi.
            val importResult = provisioningRepo.importFromJsonBundle(rawJson)
            if (importResult.isFailure) {
                _isProvisioning.value = false
                _snackbarEvents.tryEmit(
                    importResult.exceptionOrNull()?.localizedMessage ?: "Invalid JSON bundle"
                )
                return@launch
            }

            val creds = withContext(Dispatchers.IO) {
                decryptImportedCredentials()
            }

            if (creds != null) {
                applyEntitlementAndRegister(creds, "JSON provisioned")
            } else {
                sipEngine.connectAndRegister(startStandbyIfAuto = true, forceReconnect = true)
            }

            _isProvisioning.value = false
        }
    }

    fun saveManualCredentials(credentials: SipCredentials) {
        viewModelScope.launch {
            _isProvisioning.value = true
            // Normalizing happens before saving, so the vault stores the cleaned username, domain
            // and port.
            val normalized = normalizeSipCredentials(credentials)
            val oldCreds = withContext(Dispatchers.IO) { 
                decryptExistingManualCredentials() 
            }

            val saveResult = provisioningRepo.saveManualCredentials(normalized)
            if (saveResult.isFailure) {
                _isProvisioning.value = false
                _snackbarEvents.tryEmit(
                    saveResult.exceptionOrNull()?.localizedMessage ?: "Invalid SIP configuration"
                )
                return@launch
            }

            applyEntitlementAndRegister(normalized, "Saved")
            _isProvisioning.value = false
        }
    }

    /**
     * The username is split at its first "@", and an existing domain wins over the part after it.
     * For example, username " sip:1001@host " with a blank domain becomes username "1001", domain
     * "host". Domain "sips:host:5061;transport=tls" loses everything from ";", then its prefix,
     * then splits into domain "host" and port 5061. A port outside 1..65535, or one that is not a
     * number, keeps the original port, although the ":" suffix is still removed from the domain.
     * Prefix removal is case-sensitive.
     */
    private fun normalizeSipCredentials(credentials: SipCredentials): SipCredentials {
        var normalizedUsername = credentials.sipUsername.trim()
            .removePrefix("sip:")
            .removePrefix("sips:")
        var normalizedDomain = credentials.sipDomain.trim()
            .removePrefix("sip:")
            .removePrefix("sips:")
            .substringBefore(";")
        var normalizedPort = credentials.port

        if (normalizedUsername.contains("@")) {
            val userPart = normalizedUsername.substringBefore("@").trim()
            val domainPart = normalizedUsername.substringAfter("@").trim()
            if (userPart.isNotBlank()) normalizedUsername = userPart
            if (normalizedDomain.isBlank() && domainPart.isNotBlank()) normalizedDomain = domainPart
        }

        if (normalizedDomain.contains(":")) {
            val domainPart = normalizedDomain.substringBefore(":").trim()
            val portPart = normalizedDomain.substringAfter(":").trim().toIntOrNull()
            if (domainPart.isNotBlank()) normalizedDomain = domainPart
            if (portPart != null && portPart in 1..65535) {
                normalizedPort = portPart
            }
        }

        return credentials.copy(
            sipUsername = normalizedUsername,
            sipDomain = normalizedDomain,
            port = normalizedPort
        )
    }

    /**
     * Shared final step of every credential-entry path: verify the tier, persist any downgrade,
     * update the multi-account store, inform the engine, announce the result, then register with a
     * forced reconnect.
     */
    private suspend fun applyEntitlementAndRegister(creds: SipCredentials, sourceLabel: String) {
        val syncRes = entitlementManager.verifyAndRefreshEntitlement(creds.sipDomain, creds.sipUsername)
        val effectiveTransport = EntitlementManager.effectiveTransportForTier(creds.transport, syncRes.isPro)
        val effectivePort = EntitlementManager.effectivePortForDowngrade(creds.port, creds.transport, effectiveTransport)
        // Persist the downgraded transport/port when the current tier does not allow the stored one
        val effectiveCreds = if (effectiveTransport != creds.transport || effectivePort != creds.port) {
            creds.copy(transport = effectiveTransport, port = effectivePort).also { updated ->
                provisioningRepo.saveManualCredentials(updated)
            }
        } else creds

        // A Pro user adds or updates this profile next to the others. On Free, the store is
        // cleared first, so it then holds only this one profile.
        if (syncRes.isPro) multiAccountStore.upsertAccount(effectiveCreds)
        else {
            multiAccountStore.clearAll()
            multiAccountStore.upsertAccount(effectiveCreds)
        }

        sipEngine.onEntitlementUpdated(syncRes.isPro)

        // The first matching case wins, so a seat-limit hit is reported even if the transport also
        // changed. Otherwise a changed transport gives, for example, "Saved · TLS requires Pro;
        // switched to …" with the new transport name and port.
        val message = when {
            syncRes.seatLimitReached ->
                "All Pro seats in use — signed in on Free Tier (${effectiveCreds.transport.name})."
            effectiveTransport != creds.transport ->
                "$sourceLabel · TLS requires Pro; switched to ${effectiveCreds.transport.name}:${effectiveCreds.port}."
            else ->
                "$sourceLabel & AES-256 encrypted: ${effectiveCreds.maskedSummary()} (${if (syncRes.isPro) "Pro" else "Free"})"
        }
        _snackbarEvents.tryEmit(message)
        // Both startStandbyIfAuto and forceReconnect are true here.
        sipEngine.connectAndRegister(true, true)
    }

    fun switchActiveAccount(accountId: String) {
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.MULTI_ACCOUNT)
            return
        }
        // Returns quietly when the id is unknown. The chosen account is written to the active
        // credential slot, then verified and registered. Unlike applyEntitlementAndRegister, this
        // path changes no transport or port and does not update the store.
        val account = multiAccountStore.findAccount(accountId) ?: return
        viewModelScope.launch {
            _isProvisioning.value = true
            provisioningRepo.saveManualCredentials(account)
                .onSuccess {
                    val syncRes = entitlementManager.verifyAndRefreshEntitlement(account.sipDomain, account.sipUsername)
                    sipEngine.onEntitlementUpdated(syncRes.isPro)
                    _snackbarEvents.tryEmit("Switched active SIP trunk to ${account.maskedSummary()}.")
                    sipEngine.connectAndRegister(true, true)
                }
                .onFailure { _snackbarEvents.tryEmit(it.localizedMessage ?: "Failed to switch SIP account") }
            _isProvisioning.value = false
        }
    }

    fun removeSavedAccount(accountId: String) {
        // Not Pro-gated. The confirmation is emitted whatever removeAccount finds.
        multiAccountStore.removeAccount(accountId)
        _snackbarEvents.tryEmit("Removed SIP profile from multi-account vault.")
    }

    // Verify AES-256-GCM decryption integrity
    fun verifyVaultIntegrity() {
        viewModelScope.launch {
            provisioningRepo.verifyVaultIntegrity()
                .onSuccess {
                    // On success the result is kept for the UI and the IV length in bytes is
                    // shown. On failure any earlier result is cleared.
                    _vaultVerification.value = it
                    _snackbarEvents.tryEmit("AES-256-GCM decryption integrity verified (${it.ivBytes}B IV).")
                }
                .onFailure {
                    _vaultVerification.value = null
                    _snackbarEvents.tryEmit(it.localizedMessage ?: "Vault verification failed")
                }
        }
    }

    fun wipeEncryptedVault() {
        viewModelScope.launch {
            // The standby service is stopped first. Clearing the session flag means the startup
            // block in init will not register on the next launch.
            sipEngine.stopBackgroundStandbyService()
            provisioningRepo.wipeVault()
            multiAccountStore.clearAll()
            appSettingsPrefs.setSessionAuthenticated(false)
            _vaultVerification.value = null
            _snackbarEvents.tryEmit("Encrypted SIP vault and Keystore key wiped.")
        }
    }

    fun deleteCallLog(id: String) {
        viewModelScope.launch { callLogsRepo.deleteCallLog(id) }
    }

    fun saveContact(
        name: String,
        sipUriOrExtension: String,
        department: String,
        isFavorite: Boolean,
        contactGroup: String = "Personal",
        speedDialDigit: String = "",
        existingId: Long = 0L
    ) {
        // A blank name or target is rejected before any coroutine starts. The other fields,
        // including existingId, go to saveContactEntry unchanged.
        if (name.isBlank() || sipUriOrExtension.isBlank()) {
            _snackbarEvents.tryEmit("Contact name and extension/SIP URI are required.")
            return
        }
        viewModelScope.launch {
            saveContactEntry(
                contactGroup = contactGroup,
                existingId = existingId,
                name = name,
                sipUriOrExtension = sipUriOrExtension,
                department = department,
                isFavorite = isFavorite,
                speedDialDigit = speedDialDigit
            )
        }
    }

    // ── CSV Contacts Import ──────────────────────────────────────────────────

    /**
     * Parses a CSV with Name and Number/SIP URI columns and stores the
     * contacts encrypted.
     */
    fun importContactsFromCsv(csvContent: String, defaultGroup: String) {
        viewModelScope.launch {
            // CSV parsing runs on Dispatchers.Default, off the main thread. An empty result stops
            // before any write.
            val parsedList = withContext(Dispatchers.Default) {
                ImportedContactsParser(csvContent, defaultGroup)(this)
            }

            if (parsedList.isEmpty()) {
                _snackbarEvents.tryEmit("No valid contacts found in CSV (expected Name,Number/SIP URI columns).")
                return@launch
            }

            // Insert in bulk via the repository
            val insertedCount = callLogsRepo.upsertContactsBulk(parsedList)
            // The quick-dial widget is refreshed after the bulk write. The count shown comes from
            // the repository, not from parsedList.size.
            QuickDialWidgetProvider.notifyDataChanged(getApplication<Application>())
            _snackbarEvents.tryEmit("Imported & AES-256 encrypted $insertedCount contacts from CSV.")
        }
    }

    /**
     * Reads the device phonebook and stores the contacts whose number or SIP URI
     * is not yet known; if none are new, all read contacts are upserted.
     * When the contacts permission is denied, the settings dialog is shown.
     */
    fun syncMobileContacts(context: Context) {
        viewModelScope.launch {
            val readResult = withContext(Dispatchers.IO) {
                readDeviceContacts(context)
            }
            when (readResult) {
                // A denied permission shows the settings dialog. Around the settings trip, the
                // host uses markOpeningSettingsForContactsPermission and
                // retryContactsSyncIfPending.
                ContactsImportHelper.DeviceContactsReadResult.PermissionDenied -> {
                    _showContactsPermissionSettingsDialog.value = true
                    _snackbarEvents.tryEmit(
                        "Contacts permission required to sync mobile phonebook."
                    )
                }
                is ContactsImportHelper.DeviceContactsReadResult.Error -> {
                    _snackbarEvents.tryEmit(readResult.message)
                }
                is ContactsImportHelper.DeviceContactsReadResult.Success -> {
                    // A successful read clears both the dialog and any pending retry.
                    _showContactsPermissionSettingsDialog.value = false
                    pendingContactsSyncAfterSettings = false
                    val deviceContacts = readResult.contacts
                    if (deviceContacts.isEmpty()) {
                        _snackbarEvents.tryEmit("Phonebook is empty — no contacts found to sync.")
                        return@launch
                    }
                    // Matching is case-insensitive on sipExtensionOrUri against the contacts
                    // currently loaded, so "Alice@Host" on the device matches a stored
                    // "alice@host".
                    val existingSet = contacts.value.map { it.sipExtensionOrUri.lowercase() }.toSet()
                    // Before the contacts flow has been collected, contacts.value is empty, so
                    // every device entry counts as new. Duplicates inside the device list are not
                    // filtered against each other. When every entry is already known, toInsert is
                    // empty and the count shown comes from that empty upsert.
                    val toInsert = deviceContacts.filter { it.sipExtensionOrUri.lowercase() !in existingSet }
                    val insertedCount = callLogsRepo.upsertContactsBulk(toInsert)
                    QuickDialWidgetProvider.notifyDataChanged(getApplication<Application>())
                    _snackbarEvents.tryEmit("Synced & encrypted $insertedCount mobile phonebook contacts.")
                }
            }
        }
    }

    /** Assigns a quick-dial slot to the contact. */
    fun assignSpeedDial(contact: ContactEntity, digit: String) {
        // Slots are stored as strings here. placeSpeedDialCall matches digit.toString(), so only a
        // one-character slot can be dialed from the keypad.
        viewModelScope.launch {
            callLogsRepo.assignSpeedDial(contact.id, digit)
            _snackbarEvents.tryEmit("Assigned Speed Dial '$digit' to ${contact.displayName}.")
        }
    }

    fun clearSpeedDial(digit: String) {
        viewModelScope.launch {
            callLogsRepo.clearSpeedDial(digit)
            _snackbarEvents.tryEmit("Cleared Speed Dial slot '$digit'.")
        }
    }

    fun toggleFavoriteContact(contact: ContactEntity) {
        viewModelScope.launch {
            // A full copy of the contact as passed in is written back with isFavorite inverted,
            // and the widget is then refreshed.
            val updated = contact.copy(isFavorite = !contact.isFavorite)
            callLogsRepo.upsertContact(updated)
            QuickDialWidgetProvider.notifyDataChanged(getApplication<Application>())
        }
    }

    fun deleteContact(id: Long) {
        viewModelScope.launch {
            callLogsRepo.deleteContact(id)
            QuickDialWidgetProvider.notifyDataChanged(getApplication<Application>())
        }
    }

    fun runSelfDiagnosticCheck() {
        sipEngine.runSelfDiagnosticCheck()
    }

    fun clearDiagnostics() {
        diagnosticLogger.clear()
    }

    fun buildShareableDiagnosticReport(
        hasMicPerm: Boolean,
        hasNotifPerm: Boolean,
        hasBtPerm: Boolean
    ): String {
        val config = vaultMetadata.value
        val reg = registrationState.value
        // This when has no else and covers every registration state, so any new state needs a
        // branch here before the code compiles. Both inputs are read from .value without waiting.
        val regDump = when (reg) {
            is SipRegistrationState.Offline -> "Offline"
            is SipRegistrationState.Registering -> "Registering (${reg.targetUri})"
            is SipRegistrationState.Registered -> "Registered (${reg.transport.name}, RTT=${reg.roundTripMs}ms)"
            is SipRegistrationState.Error -> "Error (${reg.message})"
        }

        // Only the masked identity from the vault goes into the report, together with the
        // transport, port, version name and the three permission flags passed in.
        return diagnosticLogger.formatShareableReport(
            BuildConfig.VERSION_NAME,
            config.maskedIdentity,
            config.transport.name,
            config.port,
            regDump,
            hasMicPerm,
            hasNotifPerm,
            hasBtPerm
        )
    }
}
