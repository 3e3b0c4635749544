package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.ContactsImportHelper
import com.example.data.repository.ProvisioningRepository
import com.example.domain.model.SipCredentials
import com.example.sip.SipEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PulseSipViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val appContext = application.applicationContext
    private val credentialStore = CredentialStore(appContext)
    private val callLogRepository = CallLogRepository(appContext)
    private val deviceIdentityProvider = DeviceIdentityProvider(appContext)
    private val entitlementService = PulseSipApp.getEntitlementService(appContext)
    private val interactionLogRepository = InteractionLogRepository(appContext)
    private val dataUsageTracker = PulseSipApp.getDataUsageTracker(appContext)
    private val networkMonitor = PulseSipApp.getNetworkMonitor(appContext)
    private val provisioningRepo = ProvisioningRepository(
        appContext = appContext,
        entitlementService = entitlementService,
        credentialStore = credentialStore,
        deviceIdentityProvider = deviceIdentityProvider,
        networkMonitor = networkMonitor
    )


    // SIP Stack Engine
    private val sipEngine = SipEngine(
        context = appContext,
        credentialStore = credentialStore,
        callLogRepository = callLogRepository
    )

    // Reactive flows exposed from the SIP engine
    val registrationStatus: StateFlow<RegistrationStatus> = sipEngine.registrationStatus
    val activeCallState: StateFlow<ActiveCallState> = sipEngine.activeCallState
    val callDurationSeconds: StateFlow<Int> = sipEngine.callDurationSeconds
    val callLogs = sipEngine.callLogs

    private val _isProvisioning = MutableStateFlow(false)
    val isProvisioning: StateFlow<Boolean> = _isProvisioning

    /**
     * The upstream stays active for 5 seconds after the last subscriber leaves, so a quick
     * resubscribe does not restart it. Null means no configured credentials.
     */
    val currentCredentials: StateFlow<SipCredentials?> = sipEngine.hasConfiguredCredentials
        .map { hasConfig ->
            if (hasConfig) credentialStore.getCredentials() else null
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), null)

    // Entitlement-aware reactive flows
    val entitlement: StateFlow<EntitlementData?> = entitlementService.currentEntitlement.stateIn(
        viewModelScope, SharingStarted.Eagerly, null
    )
    val entitlementStatus: StateFlow<EntitlementStatus> = entitlementService.status.stateIn(
        viewModelScope, SharingStarted.Eagerly, EntitlementStatus.UNKNOWN
    )
    val validUntilWarning: StateFlow<String?> = entitlementService.validUntilWarning.stateIn(
        viewModelScope, SharingStarted.Eagerly, null
    )
    val entitlementError: StateFlow<String?> = entitlementService.error.stateIn(
        viewModelScope, SharingStarted.Eagerly, null
    )
    /**
     * The initial value is collected synchronously during construction. The flow then emits a
     * fresh value once started.
     */
    val deviceInfo: StateFlow<DeviceInfo> = flow {
        emit(deviceIdentityProvider.collectDeviceInfo())
    }.stateIn(viewModelScope, SharingStarted.Eagerly, deviceIdentityProvider.collectDeviceInfo())

    // Ring-back tone playback
    private val _isPlayingRingback = MutableStateFlow(false)
    val isPlayingRingback: StateFlow<Boolean> = _isPlayingRingback
    private var ringbackPlayer: AndroidMediaPlayer? = null
    private var ringbackJob: Job? = null
    private var previousCallState: ActiveCallState = ActiveCallState.Idle
    private var previousRegStatus: RegistrationStatus = RegistrationStatus.Unregistered

    private val _isApiSyncing = MutableStateFlow(false)
    val isApiSyncing: StateFlow<Boolean> = _isApiSyncing

    /**
     * With no replay, messages sent while nothing collects are lost. With collectors, up to 3
     * messages buffer without suspending. Beyond that, tryEmit returns false and the message is
     * dropped.
     */
    private val _snackbarEvents = MutableSharedFlow<String>(extraBufferCapacity = 3)
    val snackbarEvents: SharedFlow<String> = _snackbarEvents


    // SIP field error from last validation attempt
    private val _sipFieldError = MutableStateFlow<String?>(null)
    val sipFieldError: StateFlow<String?> = _sipFieldError

    fun triggerIncomingCallVerificationTest(autoMiss: Boolean) {
        sipEngine.triggerIncomingCallTest(autoMiss = autoMiss)
    }


    /**
     * Every early return clears _isProvisioning first. Without that, the progress state would stay
     * true after a failure.
     */
    fun provisionFromApi(url: String, identifier: String, token: String) {
        viewModelScope.launch {
            _isProvisioning.value = true

            val provisionResult = provisioningRepo.provisionFromApi(url, identifier, token)
            if (provisionResult.isFailure) {
                _isProvisioning.value = false
                _snackbarEvents.tryEmit(
                    provisionResult.exceptionOrNull()?.localizedMessage
                        ?: "Provisioning API request failed"
                )
                return@launch
            }

            // Load provisioned creds from CredentialStore
            val creds = withContext(Dispatchers.IO) {
                credentialStore.getCredentials()
            }

            if (creds != null) {
                applyEntitlementAndRegister(creds, "Provisioned")
            } else {
                // Fallback: connect and register directly
                sipEngine.connectAndRegister(startEntitlementSync = true, requestPermissionsOnFailure = true)
            }

            _isProvisioning.value = false
        }
    }

    fun provisionFromQrPayload(rawQr: String) {
        viewModelScope.launch {
            _isProvisioning.value = true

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

            // Credentials are persisted before registration, so the store and the engine use the
            // same values.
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

            val importResult = provisioningRepo.importFromJsonBundle(rawJson)
            if (importResult.isFailure) {
                _isProvisioning.value = false
                _snackbarEvents.tryEmit(
                    importResult.exceptionOrNull()?.localizedMessage ?: "Invalid JSON bundle"
                )
                return@launch
            }

            val creds = withContext(Dispatchers.IO) {
                credentialStore.getCredentials()
            }

            if (creds != null) {
                applyEntitlementAndRegister(creds, "JSON provisioned")
            } else {
                sipEngine.connectAndRegister(startEntitlementSync = true, requestPermissionsOnFailure = true)
            }

            _isProvisioning.value = false
        }
    }

    fun saveManualCredentials(credentials: SipCredentials) {
        viewModelScope.launch {
            _isProvisioning.value = true
            // Normalizing before saving means the stored copy and the one used for registration
            // are identical.
            val normalized = normalizeSipCredentials(credentials)
            val oldCreds = withContext(Dispatchers.IO) { 
                credentialStore.getCredentials() 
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
            // A domain taken from "user@domain" only fills a blank domain field. A domain the user
            // typed always wins.
            if (normalizedDomain.isBlank() && domainPart.isNotBlank()) normalizedDomain = domainPart
        }

        if (normalizedDomain.contains(":")) {
            val domainPart = normalizedDomain.substringBefore(":").trim()
            // Only the text after the first ":" is read as the port. A non-numeric value, or one
            // outside 1..65535, keeps the original port.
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

}
