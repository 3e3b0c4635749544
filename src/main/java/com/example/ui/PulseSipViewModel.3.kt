package com.example.ui

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.diagnostics.DiagnosticSnapshot
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.VaultMetadata
import com.example.entitlement.EntitlementManager
import com.example.entitlement.ProFeature
import com.example.security.AppSettingsPreferences
import com.example.security.RingtoneConfig
import com.example.sip.SipEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn

class PulseSipViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException unless the app's Application class is
     * PulseSipApplication.
     */
    private val database = (application as PulseSipApplication).database

    internal val appSettingsPrefs = AppSettingsPreferences(application)

    internal val sipEngine = SipEngine(application)

    /**
     * Property initializers run top to bottom, so appSettingsPrefs and sipEngine must stay
     * declared above this line.
     */
    internal val entitlementManager =
        EntitlementManager(application, appSettingsPrefs, sipEngine)

    /**
     * This getter is evaluated on each read and is not cached here.
     */
    val deviceUuid: String get() = entitlementManager.getDeviceUuid()

    /**
     * WhileSubscribed(5_000) keeps the query alive for 5 s after the last collector leaves, so a
     * screen rotation does not restart it. The empty snapshot is shown until the first row set
     * arrives.
     */
    val diagnosticSnapshot =
        database.appDao().getAllDiagnostics().stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            DiagnosticSnapshot(emptyList()),
        )

    val featureSettings =
        appSettingsPrefs.getSettingsFlow().stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            AppFeatureSettings(),
        )

    val startupPermissionsRequested =
        appSettingsPrefs.startupPermissionsRequestedFlow.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            false,
        )

    val vaultMetadata =
        appSettingsPrefs.getVaultMetadataFlow().stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            VaultMetadata(),
        )

    val ringtoneConfig =
        appSettingsPrefs.getRingtoneConfigFlow().stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            RingtoneConfig(),
        )

    val isPro = entitlementManager.isPro
    val entitlementReason = entitlementManager.entitlementReason
    val seatLimitBanner = entitlementManager.seatLimitBanner
    val proDowngradeAlertVisible = entitlementManager.proDowngradeAlertVisible
    val domainPreview = entitlementManager.domainPreview
    val accountSummary = entitlementManager.accountSummary
    val savedAccounts = entitlementManager.savedAccounts

    private var domainCheckJob: Job? = null

    val registrationState = sipEngine.registrationState
    val callState = sipEngine.callState
    val activeCall = sipEngine.activeCall
    val voicemailMwiState = sipEngine.voicemailMwiState
    val isStandbyServiceActive = sipEngine.isStandbyServiceActive

    val batteryState = sipEngine.batteryState
    val callIntelligenceState = sipEngine.callIntelligenceState

    val callLogs = database.callLogDao().getAllCallLogs().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList(),
    )

    val contacts = database.contactDao().getAllContacts().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList(),
    )

    val callRecordings = database.callRecordingDao().getAllRecordings().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList(),
    )

    // Digits entered on the dialpad.
    private val _dialInput = MutableStateFlow("")
    val dialInput: StateFlow<String> = _dialInput

    private val _isProvisioning = MutableStateFlow(false)
    val isProvisioning: StateFlow<Boolean> = _isProvisioning

    private val _upgradePromptFeature = MutableStateFlow<ProFeature?>(null)
    val upgradePromptFeature: StateFlow<ProFeature?> = _upgradePromptFeature

    val isConfirmingSubscription: StateFlow<Boolean> = entitlementManager.isConfirmingSubscription

    // Set when the billing portal is launched; cleared once the app returns from it.
    @Volatile
    private var awaitingBillingPortalReturn: Boolean = false

    // One-shot messages shown as snackbars.
    private val _snackbarEvents = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * With no collector, tryEmit drops the message. With a collector and 8 messages already
     * buffered, tryEmit returns false and the message is lost.
     */
    val snackbarEvents: SharedFlow<String> = _snackbarEvents

    init {
        // Entitlement messages are merged into this ViewModel's snackbar stream. The collection
        // stops when viewModelScope is cancelled.
        entitlementManager.snackbarEvents
            .onEach { message -> _snackbarEvents.tryEmit(message) }
            .launchIn(viewModelScope)
    }

    fun emitNotice(message: String) {
        _snackbarEvents.tryEmit(message)
    }

    fun checkDomainSubscription(
        sipDomain: String,
        sipUsername: String = "",
        immediate: Boolean = false
    ) {
        // Cancelling the previous job means only the latest domain check runs, so a slower earlier
        // check cannot finish after a newer one.
        domainCheckJob?.cancel()
        domainCheckJob = viewModelScope.launch {
            checkDomainSubscriptionAsync(
                immediateOverride = immediate,
                sipDomain = sipDomain,
                sipUsername = sipUsername
            )
        }
    }

    fun onNotificationPermissionGranted() {
        viewModelScope.launch {
            val featureSettings = appSettingsPrefs.getSettingsFlow().first()
            // Credentials are read on the IO dispatcher to keep the load off the main thread.
            val creds = withContext(Dispatchers.IO) { loadSipCredentials(getApplication()) }
            // Missing credentials do not block the service. Only saved credentials with
            // autoReconnectBackground off do. For example, null creds with an authenticated Pro
            // session gives true.
            val canRun = featureSettings.isSessionAuthenticated &&
                entitlementManager.isPro.value &&
                !(creds != null && !creds.autoReconnectBackground)
            if (canRun) {
                sipEngine.startBackgroundStandbyService(autoReconnectToSip = true)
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
    val showContactsPermissionSettingsDialog: StateFlow<Boolean> =
        _showContactsPermissionSettingsDialog

    /** When the user taps through to system app details, retry contact import on back in the host. */
    @Volatile
    private var pendingContactsSyncAfterSettings: Boolean = false

    fun dismissContactsPermissionSettingsDialog() {
        _showContactsPermissionSettingsDialog.value = false
    }

    fun markOpeningSettingsForContactsPermission() {
        pendingContactsSyncAfterSettings = true
    }

    fun retryContactsSyncIfPending(context: android.content.Context) {
        val readContactsGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_CONTACTS,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        // The dialog is closed whenever the permission is now granted, even if no sync is pending.
        if (readContactsGranted && _showContactsPermissionSettingsDialog.value) {
            _showContactsPermissionSettingsDialog.value = false
        }
        // Sync runs only when both the pending flag and the permission hold. The flag is cleared
        // first, so a second resume does not import again.
        if (!pendingContactsSyncAfterSettings || !readContactsGranted) return
        pendingContactsSyncAfterSettings = false
        syncMobileContacts(context)
    }

    fun dismissBatteryPrompt(persist: Boolean = true) {
        // With persist false nothing is stored.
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
        // The flag is cleared before confirming, so each portal launch triggers at most one
        // re-check on resume.
        if (!awaitingBillingPortalReturn) return
        awaitingBillingPortalReturn = false
        // Up to 3 attempts, with no notice if the entitlement did not change.
        confirmSubscriptionWithServer(
            retryAttempts = 3,
            quietIfUnchanged = true,
        )
    }

    /** Manual "check now": confirms the subscription with the server in a single attempt. */
    fun forceRefreshEntitlement(quietIfUnchanged: Boolean = false) {
        confirmSubscriptionWithServer(1, quietIfUnchanged)
    }

}
