package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.AppContainer
import com.example.data.local.CallLogEntity
import com.example.data.local.CallRecordingEntity
import com.example.data.local.ContactEntity
import com.example.data.repository.CallLogsRepository
import com.example.data.repository.CallRecordingsRepository
import com.example.data.repository.ProvisioningRepository
import com.example.diagnostics.DiagnosticLogger
import com.example.diagnostics.DiagnosticSnapshot
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.BatterySnapshot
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
import com.example.security.AppSettingsPreferences
import com.example.security.MultiAccountVaultStore
import com.example.security.RingtoneConfig
import com.example.security.RingtonePreferences
import com.example.security.SipCredentialVault
import com.example.sip.SipEngine
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

/**
 * Exposes container-owned flows to the UI and holds the local UI state. Construction throws
 * ClassCastException unless the application is the app class that carries the container.
 */
class PulseSipViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Volatile makes writes visible across threads, but a read followed by a write is not atomic.
     */
    @Volatile
    private var awaitingBillingPortalReturn: Boolean = false

    /**
     * Reassigning this reference does not cancel the job it held before.
     */
    private var domainCheckJob: Job? = null

    // Repositories & Preferences
    private val container: AppContainer = (application as SamsungSipApp).container
    private val provisioningRepo: ProvisioningRepository = container.provisioningRepository
    private val callLogsRepo: CallLogsRepository = container.callLogsRepository
    private val recordingsRepo: CallRecordingsRepository = container.callRecordingsRepository
    private val ringtonePrefs: RingtonePreferences = container.ringtonePreferences
    private val appSettingsPrefs: AppSettingsPreferences = container.appSettingsPreferences
    private val sipEngine: SipEngine = container.sipEngine
    private val diagnosticLogger: DiagnosticLogger = container.diagnosticLogger
    private val vault: SipCredentialVault = container.sipCredentialVault
    private val entitlementManager: EntitlementManager = container.entitlementManager
    private val multiAccountStore: MultiAccountVaultStore = container.multiAccountVaultStore

    val diagnosticSnapshot: StateFlow<DiagnosticSnapshot> = diagnosticLogger.diagnostics
    val featureSettings: StateFlow<AppFeatureSettings> = appSettingsPrefs.settings
    val startupPermissionsRequested: StateFlow<Boolean> = appSettingsPrefs.startupPermissionsRequested
    val vaultMetadata: StateFlow<VaultMetadata?> = vault.vaultMetadata

    val ringtoneConfig: StateFlow<RingtoneConfig> = ringtonePrefs.config
    val isPro: StateFlow<Boolean> = entitlementManager.isPro
    val entitlementReason: StateFlow<String?> = entitlementManager.entitlementReason
    val seatLimitBanner: StateFlow<String?> = entitlementManager.seatLimitBanner
    val proDowngradeAlertVisible: StateFlow<Boolean> = entitlementManager.proDowngradeAlertVisible
    val domainPreview: StateFlow<DomainEntitlementPreview?> = entitlementManager.domainPreview
    val accountSummary: StateFlow<AccountEntitlementSummary?> = entitlementManager.accountSummary

    // Multi-Account State
    @OptIn(ExperimentalCoroutinesApi::class)
    val savedAccounts: StateFlow<List<SavedSipAccountSummary>> = vaultMetadata
        .flatMapLatest { metadata ->
            if (metadata?.isConfigured == true) {
                // flatMapLatest drops the previous account observation whenever the vault metadata
                // changes, so accounts are only observed while the vault is configured.
                multiAccountStore.observeAccounts()
            } else {
                // Null metadata and an unconfigured vault both yield an empty list.
                flowOf(emptyList())
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Call & Registration Status
    val registrationState: StateFlow<SipRegistrationState> = sipEngine.registrationState
    val callState: StateFlow<CallState> = sipEngine.callState
    val activeCall: StateFlow<ActiveCallSession> = sipEngine.activeCall
    /**
     * These flows are read from process-wide objects, so their state outlives this ViewModel and
     * is shared with every instance.
     */
    val voicemailMwiState: StateFlow<VoicemailMwiState> = voip.VoipManager.mwiState
    val isStandbyServiceActive: StateFlow<Boolean> = SipStandbyService.isRunning
    val batteryState: StateFlow<BatterySnapshot> = battery.BatteryOptimizationManager.batteryState
    val callIntelligenceState: StateFlow<CallIntelligenceSnapshot> = callintelligence.CallIntelligenceManager.uiState

    // Call Logs
    val callLogs: StateFlow<List<CallLogEntity>> = callLogsRepo.callLogs

    // Contacts
    val contacts: StateFlow<List<ContactEntity>> = flowOf(emptyList<ContactEntity>()).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Call Recordings
    val callRecordings: StateFlow<List<CallRecordingEntity>> = recordingsRepo.recordings

    // Dial Input & Local UI Control
    private val _dialInput = kotlinx.coroutines.flow.MutableStateFlow("")
    val dialInput: StateFlow<String> = _dialInput.asStateFlow()

    private val _isProvisioning = kotlinx.coroutines.flow.MutableStateFlow(false)
    val isProvisioning: StateFlow<Boolean> = _isProvisioning.asStateFlow()

    /**
     * Null means no verification result is held.
     */
    private val _vaultVerification = kotlinx.coroutines.flow.MutableStateFlow<VaultVerificationResult?>(null)
    val vaultVerification: StateFlow<VaultVerificationResult?> = _vaultVerification.asStateFlow()

    /**
     * Null means no upgrade prompt is pending.
     */
    private val _upgradePromptFeature = kotlinx.coroutines.flow.MutableStateFlow<ProFeature?>(null)
    val upgradePromptFeature: StateFlow<ProFeature?> = _upgradePromptFeature.asStateFlow()

    private val _isConfirmingSubscription = kotlinx.coroutines.flow.MutableStateFlow(false)
    val isConfirmingSubscription: StateFlow<Boolean> = _isConfirmingSubscription.asStateFlow()

    private val _showContactsPermissionSettingsDialog = MutableStateFlow(false)
    val showContactsPermissionSettingsDialog: StateFlow<Boolean> = _showContactsPermissionSettingsDialog.asStateFlow()

    /**
     * Same visibility rule as the billing-portal flag. Checking and then clearing it is not
     * atomic.
     */
    @Volatile
    private var pendingContactsSyncAfterSettings: Boolean = false

    /**
     * With no replay, events emitted while nothing is collecting are lost. The buffer of 8 lets
     * tryEmit succeed while a collector lags, until 8 events are pending.
     */
    private val _snackbarEvents = kotlinx.coroutines.flow.MutableSharedFlow<String>(extraBufferCapacity = 8)
    val snackbarEvents: kotlinx.coroutines.flow.SharedFlow<String> = _snackbarEvents.asSharedFlow()

}
