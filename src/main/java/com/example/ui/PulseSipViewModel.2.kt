package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.PulseSipApplication
import com.example.diagnostics.DiagnosticSnapshot
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.BatterySnapshot
import com.example.domain.model.CallEvent
import com.example.domain.model.CallIntelligenceSnapshot
import com.example.domain.model.CallState
import com.example.domain.model.SavedSipAccountSummary
import com.example.domain.model.SipRegistrationState
import com.example.domain.model.VaultMetadata
import com.example.domain.model.VaultVerificationResult
import com.example.domain.model.VoicemailMwiState
import com.example.entitlement.AccountEntitlementSummary
import com.example.entitlement.DomainEntitlementPreview
import com.example.entitlement.EntitlementManager
import com.example.entitlement.ProFeature
import com.example.security.RingtoneConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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

class PulseSipViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException unless the process Application is a PulseSipApplication.
     */
    private val container = (application as PulseSipApplication).container

    private val provisioningRepo = container.provisioningRepository
    private val callLogsRepo = container.callLogsRepository
    private val recordingsRepo = container.callRecordingsRepository
    private val ringtonePrefs = container.ringtonePreferences
    private val appSettingsPrefs = container.appSettingsPreferences
    internal val sipEngine = container.sipEngine
    private val diagnosticLogger = container.diagnosticLogger
    internal val vault = container.vault
    internal val entitlementManager = container.entitlementManager
    private val multiAccountStore = container.multiAccountStore

    val diagnosticSnapshot: StateFlow<DiagnosticSnapshot> = diagnosticLogger.snapshot

    /**
     * WhileSubscribed(5000) keeps the upstream alive for 5 s after the last collector leaves, so a
     * quick resubscribe reuses the current value.
     */
    val featureSettings: StateFlow<AppFeatureSettings> = appSettingsPrefs.settingsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AppFeatureSettings())

    /**
     * Null means the preference has not been read yet, which keeps it apart from an explicit
     * false. Eagerly starts the read as soon as the view model exists.
     */
    val startupPermissionsRequested: StateFlow<Boolean?> = appSettingsPrefs.startupPermissionsRequestedFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val vaultMetadata: StateFlow<VaultMetadata> = provisioningRepo.vaultMetadataFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), VaultMetadata())

    val ringtoneConfig: StateFlow<RingtoneConfig> = ringtonePrefs.ringtoneConfigFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), RingtoneConfig())

    val isPro: StateFlow<Boolean> = entitlementManager.isPro

    val entitlementReason: StateFlow<String> = entitlementManager.entitlementReason

    val seatLimitBanner: StateFlow<String?> = entitlementManager.seatLimitBanner

    val proDowngradeAlertVisible: StateFlow<Boolean> = entitlementManager.proDowngradeAlertVisible

    val domainPreview: StateFlow<DomainEntitlementPreview> = entitlementManager.domainPreview

    val accountSummary: StateFlow<AccountEntitlementSummary> = entitlementManager.accountSummary

    /**
     * The accounts list itself is ignored and only serves as a trigger. Summaries are rebuilt from
     * the store whenever it or the vault's masked identity changes.
     */
    val savedAccounts: StateFlow<List<SavedSipAccountSummary>> = combine(
        multiAccountStore.accountsFlow,
        vaultMetadata,
    ) { _, meta ->
        multiAccountStore.toSummaries(meta.maskedIdentity)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val registrationState: StateFlow<SipRegistrationState> = sipEngine.registrationState
    val callState: StateFlow<CallState> = sipEngine.callState
    val activeCall: StateFlow<ActiveCallSession> = sipEngine.activeCall
    val voicemailMwiState: StateFlow<VoicemailMwiState> = sipEngine.voicemailMwiState
    val isStandbyServiceActive: StateFlow<Boolean> = sipEngine.isStandbyServiceActive
    val batteryState: StateFlow<BatterySnapshot> = sipEngine.batteryState

    val callIntelligenceState: StateFlow<CallIntelligenceSnapshot> = sipEngine.callIntelligenceState

    val callLogs = callLogsRepo.callLogsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val contacts = callLogsRepo.contactsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val callRecordings = recordingsRepo.recordingsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // VM transient holder flows
    private val _dialInput = MutableStateFlow("")
    val dialInput = _dialInput.asStateFlow()

    private val _isProvisioning = MutableStateFlow(false)
    val isProvisioning = _isProvisioning.asStateFlow()

    private val _vaultVerification = MutableStateFlow<VaultVerificationResult?>(null)
    val vaultVerification = _vaultVerification.asStateFlow()

    // In-app upsell prompt
    private val _upgradePromptFeature = MutableStateFlow<ProFeature?>(null)
    val upgradePromptFeature = _upgradePromptFeature.asStateFlow()

    private val _isConfirmingSubscription = MutableStateFlow(false)
    val isConfirmingSubscription = _isConfirmingSubscription.asStateFlow()

    private val _showContactsPermissionSettingsDialog = MutableStateFlow(false)
    val showContactsPermissionSettingsDialog = _showContactsPermissionSettingsDialog.asStateFlow()

    /**
     * tryEmit never suspends. Up to 8 messages can wait for a slow collector, and further ones are
     * dropped. With no collector, a message is lost.
     */
    internal val _snackbarEvents = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val snackbarEvents: SharedFlow<String> = _snackbarEvents.asSharedFlow()

    init {
        // Collect call events to manage high-visibility alerts
        viewModelScope.launch {
            sipEngine.callEvents.collectLatest { event ->
                when (event) {
                    is CallEvent.NotifyIncomingCall -> _snackbarEvents.tryEmit(" [NOTIFY] Ringing: ${event.number} ")
                    is CallEvent.CallEnded -> _snackbarEvents.tryEmit(" [END] Call ended (${event.number}) — ${event.reason} ")
                    is CallEvent.CallConnected -> _snackbarEvents.tryEmit(" [OK] Connected to ${event.number} ")
                    is CallEvent.RegistrationFailed -> _snackbarEvents.tryEmit(" [ERROR] Registration failed: ${event.reason} ")
                    else -> {}
                }
            }
        }

        viewModelScope.launch {
            // A StateFlow delivers its current value on collection, so a session that is already
            // Registered shows the success message at start.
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
            }
        }

        // Diagnostics follow entitlement and settings; then resume SIP registration
        // for active provisioned profiles on startup
        viewModelScope.launch {
            // Only one value of each flow is taken. This block runs once per view model and does
            // not react to later changes.
            val settings = appSettingsPrefs.settingsFlow.first()
            // Diagnostics stay off unless the current Pro state and the user setting both allow
            // them.
            diagnosticLogger.setEnabled(isPro.value && settings.diagnosticsEnabled)
            val meta = provisioningRepo.vaultMetadataFlow.first()
            // Registration resumes only for an authenticated session with a provisioned vault.
            // Otherwise nothing connects here.
            if (settings.isSessionAuthenticated && meta.isProvisioned) {
                // Credentials are read on the IO dispatcher to keep storage access off the main
                // thread.
                val creds = withContext(Dispatchers.IO) { provisioningRepo.loadSipCredentials() }
                if (creds != null && creds.isValidForRegistration) {
                    val syncResult = entitlementManager.verifyAndRefreshEntitlement(
                        domain = creds.sipDomain,
                        username = creds.sipUsername,
                    )
                    if (syncResult.isPro) {
                        // The current credentials seed the multi-account store only when it is
                        // empty, so an existing list is left as it is.
                        if (multiAccountStore.accountsFlow.value.isEmpty()) {
                            multiAccountStore.upsertAccount(creds)
                        }
                    } else {
                        // Without Pro, transport and port are reduced to what the free tier
                        // allows.
                        val effectiveTransport = EntitlementManager.effectiveTransportForTier(
                            creds.transport,
                            isPro = false,
                        )
                        val effectivePort = EntitlementManager.effectivePortForDowngrade(
                            savedPort = creds.port,
                            savedTransport = creds.transport,
                            effectiveTransport = effectiveTransport,
                        )
                        // The credentials are rewritten only when the tier actually changed
                        // transport or port, which avoids a write on every start.
                        if (effectiveTransport != creds.transport || effectivePort != creds.port) {
                            provisioningRepo.saveManualCredentials(
                                creds.copy(port = effectivePort, transport = effectiveTransport),
                            )
                        }
                    }
                    // The engine learns the tier before it connects, so registration follows the
                    // refreshed entitlement.
                    sipEngine.onEntitlementUpdated(syncResult.isPro)
                    sipEngine.connectAndRegister(true, false)
                } else {
                    // Missing or unusable credentials still trigger a connection attempt, but
                    // without an entitlement refresh or port and transport changes.
                    sipEngine.connectAndRegister(true, false)
                }
            }
        }
    }

}
