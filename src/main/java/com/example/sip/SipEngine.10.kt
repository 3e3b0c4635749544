package com.example.sip

import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipRegistrationState
import com.example.security.SipCredentialVault
import com.example.service.BatteryPowerMonitor
import java.net.DatagramSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SipEngine(
    private val vault: SipCredentialVault,
    val diagnosticLogger: DiagnosticLogger,
    private val batteryPowerMonitor: BatteryPowerMonitor
) {
    companion object {
        private const val REGISTRATION_2XX_STALL_TIMEOUT_MS = 15_000L
        private const val RFC_CRLF = "\r\n\r\n"
    }

    private val registrationMutex = Mutex()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var keepaliveJob: Job? = null

    private var activeCallCredentials: SipCredentials? = null
    private var streamSocket: Socket? = null
    private var udpSocket: DatagramSocket? = null

    @Volatile
    private lateinit var currentSettings: AppFeatureSettings

    private val _registrationState = MutableStateFlow<SipRegistrationState>(SipRegistrationState.Idle)

    private var optionsPingJob: Job? = null

    @Volatile
    private var lastRegSentAtMs: Long = 0L

    /**
     * Restarts the registration keep-alive loop: waits until the next refresh is due, then either
     * pings the live transport and re-sends REGISTER, or reconnects with freshly decrypted credentials.
     */
    private fun startKeepaliveLoop() {
        // Cancel the previous loop so only one runs.
        keepaliveJob?.cancel()
        keepaliveJob = scope.launch {
            while (isActive) {
                val batteryState = batteryPowerMonitor.batteryState.value
                val adaptiveIntervalSec = batteryState.getEffectiveHeartbeatIntervalSec()
                val currentRegState = _registrationState.value
                val registeredState = currentRegState as? SipRegistrationState.Registered
                // A REGISTER sent after the last recorded heartbeat counts as still unanswered.
                val awaitingRegResponse = registeredState != null &&
                    lastRegSentAtMs > registeredState.lastHeartbeatEpochMs
                val waitSec = if (registeredState != null) {
                    // Example: a REGISTER sent 4 s ago gives (15000 - 4000) / 1000 = 11 s. Once 15
                    // s have passed, the floor of 1000 ms makes it 1 s.
                    if (awaitingRegResponse) {
                        // While a REGISTER is in flight, wake when the 2xx wait runs out
                        // instead of sleeping the full refresh interval.
                        (REGISTRATION_2XX_STALL_TIMEOUT_MS - (System.currentTimeMillis() - lastRegSentAtMs))
                            .coerceAtLeast(1000L) / 1000L
                    } else {
                        registrationRefreshDelaySec(adaptiveIntervalSec, registeredState.expiresSeconds)
                    }
                } else {
                    // When not registered, retry every 15 s.
                    15L
                }
                // The floor of 1 s keeps a zero or negative refresh delay from spinning the loop.
                delay(waitSec.coerceAtLeast(1L) * 1000L)

                // If decryption fails or the credentials are invalid, this pass does nothing and
                // the loop waits again.
                val creds = runCatching { vault.decryptForSession() }.getOrNull()
                if (creds == null || !creds.isValidForRegistration()) continue

                // State is read again under the lock because it may have changed during the delay.
                registrationMutex.withLock {
                    val regState = _registrationState.value
                    val stalledRegistered = regState as? SipRegistrationState.Registered
                    val awaitingRegResponse = stalledRegistered != null &&
                        lastRegSentAtMs > stalledRegistered.lastHeartbeatEpochMs
                    val transportOk = isTransportLiveAndRegistered()
                    if (transportOk && !awaitingRegResponse) {
                        // Binding alive: keepalive ping + scheduled refresh REGISTER.
                        // Skipped when an unanswered REGISTER is in flight.
                        runCatching { sendRawSip(RFC_CRLF, false) }
                        sendRegisterPacket(creds, null, null)
                    } else {
                        diagnosticLogger.log(
                            DiagnosticCategory.NETWORK,
                            "SIP registration/socket unavailable; reconnecting"
                        )
                        // A dead transport or a REGISTER with no 2xx leads to a full
                        // re-registration.
                        registerWithCredentials(creds, false)
                    }
                }
            }
        }
    }

    internal fun startOptionsKeepAliveLoop() {
        optionsPingJob?.cancel()
        // currentSettings must be set before this call, or the lateinit access throws.
        val userEnabled = currentSettings.sipOptionsKeepAliveEnabled
        if (!userEnabled) {
            diagnosticLogger.updateMetrics { metrics -> metrics.copy(message = "Disabled in Settings") }
            return
        }

        val batteryState = batteryPowerMonitor.batteryState.value
        val adaptiveIntervalSec = batteryState.getEffectiveHeartbeatIntervalSec()
        // This logs the interval before the 5..240 s clamp, so it can differ from the real sleep.
        diagnosticLogger.log(
            DiagnosticCategory.NETWORK,
            "SIP OPTIONS keep-alive loop started",
            "interval=${adaptiveIntervalSec}s (adaptive=${currentSettings.adaptiveHeartbeatEnabled})"
        )

        optionsPingJob = scope.launch {
            // The setting is checked on every pass, so turning it off ends the loop after the
            // current sleep.
            while (isActive && currentSettings.sipOptionsKeepAliveEnabled) {
                val batteryStateInner = batteryPowerMonitor.batteryState.value
                val adaptiveIntervalSecInner = batteryStateInner.getEffectiveHeartbeatIntervalSec()
                val coercedIntervalSec = adaptiveIntervalSecInner.coerceIn(5, 240)
                delay(coercedIntervalSec * 1000L)

                // With no socket, this pass is skipped and nothing reconnects here.
                val transportAlive = udpSocket != null || streamSocket != null
                if (!transportAlive) continue

                // In-call credentials are used before the vault is decrypted.
                val creds = activeCallCredentials
                    ?: runCatching { vault.decryptForSession() }.getOrNull()

                if (creds != null && creds.isValidForRegistration()) {
                    runCatching { sendRawSip(RFC_CRLF, false) }

                    sendOptionsPingPacket(creds)
                }
            }
        }
    }

}
