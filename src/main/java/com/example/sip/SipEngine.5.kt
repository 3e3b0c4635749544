package com.example.sip

import com.example.diagnostics.DiagnosticCategory
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipRegistrationState
import com.example.entitlement.EntitlementManager
import com.example.security.AppSettingsPreferences
import com.example.security.SipCredentialVault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SipEngine(
    private val vault: SipCredentialVault,
    private val appSettingsPreferences: AppSettingsPreferences,
    private val entitlementManager: EntitlementManager,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later connect and
     * keepalive calls still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _registrationState = MutableStateFlow<SipRegistrationState>(SipRegistrationState.Idle)

    private val _isStandbyServiceActive = MutableStateFlow(false)

    @Volatile
    private var lastRegSentAtMs = 0L

    private var listenerJob: Job? = null

    @Volatile
    private var currentSettings: AppFeatureSettings = AppFeatureSettings()

    private val registrationMutex = Mutex()

    companion object

    /**
     * Connects and registers with the stored credentials, keeping an already live registration
     * unless a reconnect is forced. Registration is serialized through [registrationMutex].
     */
    fun connectAndRegister(
        startStandbyIfAuto: Boolean = true,
        forceReconnect: Boolean = false,
    ) {
        scope.launch {
            // Any decrypt failure counts as missing credentials and ends in the Error state, not a
            // crash.
            val credentials = try {
                vault.decryptForSession()
            } catch (e: Throwable) {
                null
            }
            if (credentials == null || !credentials.isValidForRegistration()) {
                _registrationState.value =
                    SipRegistrationState.Error("No valid encrypted SIP credentials found. Provision your PBX first.")
                diagnosticLogger.log(DiagnosticCategory.ERROR, "SIP connect aborted", "Vault empty or invalid credentials")
                return@launch
            }

            // If the settings read fails, the session counts as unauthenticated, so the standby
            // service is not started.
            val isAlreadyAuthenticated = try {
                appSettingsPreferences.getSettingsFlow().first().isSessionAuthenticated
            } catch (e: Throwable) {
                false
            }

            // Start the foreground standby service when background reconnect is enabled
            if (startStandbyIfAuto &&
                isAlreadyAuthenticated &&
                credentials.autoReconnectBackground &&
                entitlementManager.isPro.value &&
                !_isStandbyServiceActive.value
            ) {
                // This runs before the lock and the live-registration check, so the service can
                // start even when the current registration is kept.
                startBackgroundStandbyService()
            }

            // The checks sit inside the lock so concurrent callers cannot both start a
            // registration.
            registrationMutex.withLock {
                if (!forceReconnect && isTransportLiveAndRegistered()) {
                    diagnosticLogger.log(DiagnosticCategory.NETWORK, "Preserved live SIP socket & registration", "Skipped reconnect on UI re-attach (${credentials.sipUri()})")
                    return@withLock
                }

                // A registration already in progress with an active listener is left to finish
                // unless a reconnect is forced.
                if (!forceReconnect &&
                    _registrationState.value is SipRegistrationState.Registering &&
                    listenerJob?.isActive == true
                ) {
                    return@withLock
                }

                registerWithCredentials(credentials)
            }
        }
    }

    /**
     * Returns silently when the session is unauthenticated or credentials are unusable.
     */
    fun performDozeSafeKeepalive() {
        scope.launch {
            val isAuthenticated = try {
                appSettingsPreferences.getSettingsFlow().first().isSessionAuthenticated
            } catch (e: Throwable) {
                false
            }
            if (!isAuthenticated) return@launch

            val creds = try { vault.decryptForSession() } catch (e: Throwable) { null }
            if (creds == null || !creds.isValidForRegistration()) return@launch

            // Holds the same lock as connectAndRegister, so a recovery cannot overlap a
            // user-started registration.
            registrationMutex.withLock {
                val isConnected = isTransportLiveAndRegistered()
                if (!isConnected) {
                    diagnosticLogger.log(DiagnosticCategory.NETWORK, "Doze heartbeat recovering dropped SIP socket")
                    registerWithCredentials(creds)
                } else {
                    // A failed CRLF keepalive does not stop the OPTIONS ping or re-REGISTER below
                    try {
                        sendRawSip("\r\n\r\n", logTrace = false)
                    } catch (e: Throwable) {
                    }

                    if (currentSettings.sipOptionsKeepAliveEnabled) {
                        sendOptionsPingPacket(creds)
                    }

                    val now = System.currentTimeMillis()
                    // Re-REGISTER only after 50 s: sent at 10_000 ms, a beat at 55_000 skips it
                    // (45 s) and one at 60_000 sends it.
                    if (now - lastRegSentAtMs >= 50_000L) {
                        sendRegisterPacket(creds, null, null)
                    }
                }
            }
        }
    }

}
