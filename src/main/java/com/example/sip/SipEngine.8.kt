package com.example.sip

import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipRegistrationState
import com.example.domain.model.SipTransport
import com.example.domain.model.VoicemailMwiState
import com.example.entitlement.EntitlementManager
import com.example.service.CallIntelligenceMonitor
import java.io.OutputStream
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class SipEngine(
    private val entitlementManager: EntitlementManager,
    private val callIntelligenceMonitor: CallIntelligenceMonitor
) {
    private val diagnosticLogger = DiagnosticLogger

    private val _registrationState = MutableStateFlow<SipRegistrationState>(SipRegistrationState.Idle)

    private val _callEvents = MutableSharedFlow<String>(extraBufferCapacity = 20)

    @Volatile
    private var currentSettings: AppFeatureSettings = AppFeatureSettings()

    private var activeDomain: String = ""
    private var activePort: Int = 5060
    private var activeTransport: SipTransport = SipTransport.UDP
    private var localIp: String = ""
    private var localPort: Int = 0
    private var natMappedIp: String? = null
    private var natMappedPort: Int? = null

    private val _voicemailMwiState = MutableStateFlow(VoicemailMwiState(errorMessage = "Sign in for MWI"))

    private var udpSocket: DatagramSocket? = null
    private var streamSocket: Socket? = null
    private var streamOutput: OutputStream? = null
    private var messageSummarySubscription: MessageSummarySubscription? = null
    private var messageSummaryRefreshJob: Job? = null
    private var messageSummaryTimeoutJob: Job? = null
    private var pendingOptionsTransaction: PendingOptionsTransaction? = null
    private var optionsResponseTimeoutJob: Job? = null
    private var pendingMessageSummaryCseq: Int? = null

    /**
     * Resets MWI and OPTIONS tracking, connects over the tier-allowed transport, then starts the
     * loops. Returns false when the socket cannot be opened.
     */
    private suspend fun registerWithCredentials(rawCredentials: SipCredentials, restartKeepalive: Boolean): Boolean {
        messageSummaryRefreshJob?.cancel()
        messageSummaryTimeoutJob?.cancel()
        messageSummarySubscription = null
        pendingMessageSummaryCseq = null
        pendingOptionsTransaction = null
        optionsResponseTimeoutJob?.cancel()
        // Pro users keep the other MWI fields while reconnecting. Everyone else falls back to the
        // default state.
        _voicemailMwiState.value = if (entitlementManager.isPro.value) {
            _voicemailMwiState.value.copy(false, "Reconnecting voicemail monitor")
        } else {
            VoicemailMwiState()
        }
        // Old sockets are closed before the fields are reassigned to new ones.
        closeTransportSockets()

        // Downgrade transport and port when the current tier does not allow the requested ones
        val isPro = entitlementManager.isPro.value
        val effectiveTransport = EntitlementManager.effectiveTransportForTier(rawCredentials.transport, isPro)
        val effectivePort = EntitlementManager.effectivePortForDowngrade(
            rawCredentials.port,
            rawCredentials.transport,
            effectiveTransport
        )
        // From here on the downgraded port and transport are used, never the raw ones.
        val credentials = rawCredentials.copy(port = effectivePort, transport = effectiveTransport)

        // A non-blank outbound proxy wins over the SIP domain. With outboundProxy " " and
        // sipDomain "pbx", activeDomain becomes "pbx".
        activeDomain = credentials.outboundProxy.ifBlank { credentials.sipDomain }.trim()
        activePort = credentials.port
        activeTransport = credentials.transport
        localIp = resolveLocalIpAddress()
        // Any NAT mapping belonged to the old socket, so it is cleared until a new one is learned.
        natMappedIp = null
        natMappedPort = null
        diagnosticLogger.updateMetrics { it.copy(localIp = localIp) }
        _registrationState.value = SipRegistrationState.Registering(credentials.sipUri())
        diagnosticLogger.log(
            DiagnosticCategory.NETWORK,
            "Opening SIP ${credentials.transport.name} socket",
            "target=$activeDomain:$activePort localIp=$localIp pro=$isPro"
        )

        // Catches both DNS and connect failures, leaving the partly set fields for the failure
        // branch below.
        val opened = runCatching {
            // Prefer an IPv4 address for the PBX host
            val address = InetAddress.getAllByName(activeDomain).firstOrNull { it is Inet4Address }
                ?: InetAddress.getByName(activeDomain)
            diagnosticLogger.log(
                DiagnosticCategory.NETWORK,
                "DNS resolved PBX host",
                "${address.hostAddress}:$activePort"
            )
            // The socket's bound address replaces localIp only when it is a routable IPv4 address
            when (credentials.transport) {
                SipTransport.UDP -> {
                    val socket = DatagramSocket()
                    // Connecting a DatagramSocket sends nothing. It fixes the peer so the OS picks
                    // a local address, without which localAddress would stay the wildcard.
                    socket.connect(address, activePort)
                    localPort = socket.localPort
                    socket.localAddress
                        ?.takeIf { !it.isAnyLocalAddress && !it.isLoopbackAddress && it is Inet4Address }
                        ?.hostAddress
                        ?.let { localIp = it }
                    udpSocket = socket
                }
                SipTransport.TCP -> {
                    val socket = Socket()
                    // The connect attempt is limited to 8000 ms.
                    socket.connect(InetSocketAddress(address, activePort), 8000)
                    socket.keepAlive = true
                    localPort = socket.localPort
                    socket.localAddress
                        ?.takeIf { !it.isAnyLocalAddress && !it.isLoopbackAddress && it is Inet4Address }
                        ?.hostAddress
                        ?.let { localIp = it }
                    streamSocket = socket
                    streamOutput = socket.getOutputStream()
                }
                SipTransport.TLS -> {
                    val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                    val socket = factory.createSocket() as SSLSocket
                    // The sslParameters getter returns a copy, so the edited parameters have to be
                    // assigned back for the change to take effect.
                    socket.sslParameters = socket.sslParameters.apply {
                        // Makes the handshake check the server certificate against the PBX host
                        // name.
                        endpointIdentificationAlgorithm = "HTTPS"
                    }
                    socket.connect(InetSocketAddress(address, activePort), 8000)
                    socket.keepAlive = true
                    localPort = socket.localPort
                    socket.localAddress
                        ?.takeIf { !it.isAnyLocalAddress && !it.isLoopbackAddress && it is Inet4Address }
                        ?.hostAddress
                        ?.let { localIp = it }
                    streamSocket = socket
                    streamOutput = socket.getOutputStream()
                }
            }
        }

        if (opened.isFailure) {
            val err = opened.exceptionOrNull()
            // Used when the exception carries no message.
            val msg = err?.localizedMessage ?: "Unable to connect to PBX $activeDomain:$activePort"
            _registrationState.value = SipRegistrationState.Error(msg)
            diagnosticLogger.log(
                DiagnosticCategory.ERROR,
                "SIP socket connect failed",
                "${err?.javaClass?.simpleName}: $msg"
            )
            // The keepalive loop is restarted even when the connect fails.
            if (restartKeepalive) {
                startKeepaliveLoop()
            }
            return false
        }

        // Logged again because the bound socket address may have replaced the resolved localIp.
        diagnosticLogger.updateMetrics { it.copy(localIp = localIp) }
        diagnosticLogger.log(
            DiagnosticCategory.NETWORK,
            "SIP socket connected",
            "local=$localIp:$localPort -> $activeDomain:$activePort"
        )
        // Call Intelligence runs only for Pro users with the setting on. A switch request triggers
        // onNetworkChanged.
        callIntelligenceMonitor.start(
            activeDomain,
            activePort,
            isPro && currentSettings.callIntelligenceEnabled
        ) { targetTransport, reason ->
            diagnosticLogger.log(
                DiagnosticCategory.NETWORK,
                "Call Intelligence switch -> ${targetTransport.label}",
                reason
            )
            // tryEmit never suspends inside the callback. With 20 buffered events pending, further
            // events are dropped.
            _callEvents.tryEmit("Call Intelligence: $reason")
            onNetworkChanged()
        }
        // The receive loop starts before REGISTER is sent so the first response is not missed.
        startReceiveLoop(credentials)
        sendRegisterPacket(credentials, null, null)
        if (restartKeepalive) {
            startKeepaliveLoop()
        }
        startOptionsKeepAliveLoop()
        return true
    }

    companion object
}
