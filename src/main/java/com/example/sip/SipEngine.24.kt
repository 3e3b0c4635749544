package com.example.sip

import android.content.Context
import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.CallStateMachine
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipRegistrationState
import com.example.domain.model.SipTransport
import com.example.domain.model.VoicemailMwiState
import com.example.security.SipCredentialVault
import com.example.service.CallIntelligenceMonitor
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SipEngine(
    private val applicationContext: Context,
    val vault: SipCredentialVault,
    val diagnosticLogger: DiagnosticLogger,
    val callIntelligenceMonitor: CallIntelligenceMonitor,
    val scope: CoroutineScope
) {

    val rtpAudioEngine = RtpAudioEngine(applicationContext, diagnosticLogger, scope)

    private val _registrationState = MutableStateFlow<SipRegistrationState>(SipRegistrationState.Offline)
    private val _voicemailMwiState = MutableStateFlow(VoicemailMwiState())
    private val callStateMachine = CallStateMachine()
    private val _activeCall = MutableStateFlow<ActiveCallSession?>(null)
    /**
     * With replay 0, events reach only current collectors. tryEmit returns without suspending
     * while the 8-slot buffer has room.
     */
    private val _callEvents = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 8)

    private var keepaliveJob: Job? = null
    private var optionsPingJob: Job? = null
    private var optionsResponseTimeoutJob: Job? = null
    var activeTransport: SipTransport = SipTransport.UDP
    var localIp: String = ""
    var localPort: Int = 0

    // NAT Traversal Properties
    var natMappedIp: String? = null
    var natMappedPort: Int? = null
    var activeCallCredentials: SipCredentials? = null

    private var listenerJob: Job? = null
    private var pendingOptionsTransaction: PendingOptionsTransaction? = null
    private var messageSummarySubscription: MessageSummarySubscription? = null
    private var pendingMessageSummaryCseq: Int? = null
    private var messageSummaryRefreshJob: Job? = null
    private var messageSummaryTimeoutJob: Job? = null

    // Gateway Dialog Tracking for Mid-Call Requests (RFC 3261 Section 12)
    var activeDialogFrom: String = ""
    var activeDialogTo: String = ""
    var activeDialogCseq: Int = 1
    var activeRouteSet: List<String> = emptyList()
    var activeRemoteContact: String = ""
    fun sendDtmf(digit: Char) {
        val activeSession = callStateMachine.current().sessionOrNull ?: run {
            // Local DTMF tone playback when no active call is present
            rtpAudioEngine.playDtmf(digit)
            return
        }
        // Only ACTIVE or ON_HOLD calls record the digit in dtmfHistory. Calls in any other state
        // fall through to a local tone only.
        if (activeSession.state == CallLifecycleState.ACTIVE || activeSession.state == CallLifecycleState.ON_HOLD) {
            _activeCall.value = callStateMachine.updateSession { session -> session.copy(dtmfHistory = session.dtmfHistory + digit) }.sessionOrNull
            if (activeSession.telephoneEventPt > 0) {
                // RFC 2833 telephone-event DTMF via RtpAudioEngine
                rtpAudioEngine.sendRfc2833Dtmf(digit, activeSession.telephoneEventPt)
            } else {
                // Fallback to local inband tone synthesis
                rtpAudioEngine.playDtmf(digit)
            }

            // Send SIP INFO (RFC 2976) when no telephone-event payload type was negotiated
            if (activeSession.telephoneEventPt <= 0 && activeRemoteContact.isNotBlank()) {
                // The INFO goes out only when no telephone-event payload type was negotiated and
                // the remote target is known. The session fields are read from the snapshot taken
                // before the history update.
                scope.launch {
                    val effectiveFrom = if (activeDialogFrom.isBlank()) "<sip:local@pulsesip>" else activeDialogFrom
                    val effectiveTo = if (activeDialogTo.isBlank()) "<${activeSession.remoteUri}>" else activeDialogTo
                    // The NAT-mapped address and port, when known, are preferred over the local
                    // bind for the message's own address fields.
                    val effectiveIp = natMappedIp ?: localIp
                    val effectivePort = natMappedPort ?: localPort
                    val infoCmd = SipMessageParser.buildSipInfoDtmf(
                        requestUri = activeRemoteContact,
                        from = effectiveFrom,
                        to = effectiveTo,
                        localIp = effectiveIp,
                        localPort = effectivePort,
                        transport = activeTransport.name,
                        callId = activeSession.callId,
                        cseq = ++activeDialogCseq,
                        digit = digit,
                        routeSet = activeRouteSet
                    )
                    sendRawSip(infoCmd)
                }
            }
        } else {
            rtpAudioEngine.playDtmf(digit)
        }
    }

    fun disconnectSip() {
        callIntelligenceMonitor.stop()
        // Timers and pending transactions are dropped before the listener and sockets close, so no
        // refresh or timeout job outlives the transport.
        keepaliveJob?.cancel()
        optionsPingJob?.cancel()
        optionsResponseTimeoutJob?.cancel()
        messageSummaryRefreshJob?.cancel()
        messageSummaryTimeoutJob?.cancel()
        pendingOptionsTransaction = null
        messageSummarySubscription = null
        pendingMessageSummaryCseq = null
        listenerJob?.cancel()
        closeTransportSockets()
        // Credentials and MWI state are cleared with registration, so a later connect starts
        // without stale values.
        activeCallCredentials = null
        _registrationState.value = SipRegistrationState.Offline
        _voicemailMwiState.value = VoicemailMwiState()
        diagnosticLogger.log(DiagnosticCategory.NETWORK, "SIP disconnected")
    }

    fun runSelfDiagnosticCheck() {
        scope.launch {
            diagnosticLogger.log(DiagnosticCategory.NETWORK, "=== Starting PBX & Audio Self-Check ===")
            // A decryption exception is treated the same as an unprovisioned vault.
            val credentials = runCatching { vault.decryptForSession() }.getOrNull()
            if (credentials == null || !credentials.isValidForRegistration()) {
                diagnosticLogger.log(DiagnosticCategory.ERROR, "Self-Check: Vault not provisioned or invalid")
                _callEvents.tryEmit("Configure PBX SIP credentials first, then run Self-Check.")
                return@launch
            }
            // The outbound proxy, when set, is the host checked instead of the SIP domain.
            val host = credentials.outboundProxy.ifBlank { credentials.sipDomain }.trim()
            diagnosticLogger.log(
                DiagnosticCategory.NETWORK,
                "Self-Check: Vault OK",
                "user=${credentials.sipUsername} host=$host:${credentials.port} transport=${credentials.transport.name}"
            )

            // A DNS failure is logged but does not stop the remaining checks or the registration
            // attempt.
            val dnsCheck = runCatching {
                InetAddress.getAllByName(host).mapNotNull { it.hostAddress }
            }
            dnsCheck.fold(
                onSuccess = { addresses ->
                    diagnosticLogger.log(DiagnosticCategory.NETWORK, "Self-Check: DNS OK", "$host -> ${addresses.joinToString()}")
                },
                onFailure = { error ->
                    diagnosticLogger.log(DiagnosticCategory.ERROR, "Self-Check: DNS FAILED", error.message ?: "Unknown host")
                }
            )

            val output = rtpAudioEngine.getAvailableOutputDevices()
            val mic = rtpAudioEngine.getAvailableMicDevices()
            diagnosticLogger.log(
                DiagnosticCategory.RTP_AUDIO,
                "Self-Check: Audio devices",
                "outputs=[${output.joinToString { "${it.name}(${it.route})" }}], mics=[${mic.joinToString { it.name }}]"
            )

            rtpAudioEngine.preparePort()
            rtpAudioEngine.discoverStunEndpoint(credentials.stunServer)
            // Media is stopped only when no call is present, so a self-check during a call keeps
            // its audio running.
            if (_activeCall.value == null) rtpAudioEngine.stopMedia()

            // The self-check ends with a real registration using the vault credentials.
            registerWithCredentials(credentials)
            _callEvents.tryEmit("Self-check complete — inspect Diagnostics in Settings.")
        }
    }

    companion object
}
