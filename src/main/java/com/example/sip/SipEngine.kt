/*
 * Runs a single-account SIP user agent over UDP, TCP or TLS. registerWithCredentials opens one
 * signalling socket, and startReceiveLoop frames inbound messages and passes each one to the
 * request or response handler. Responses are matched to their transaction by CSeq method, Call-ID
 * and CSeq number. The keepalive loop, CRLF pings and OPTIONS pings keep the registration alive,
 * and registrationMutex serialises every path that rebuilds the socket. Call dialog state lives in
 * the mutable active* fields; a second call is parked by copying them into a held or waiting
 * SipDialogSlot and brought back by copying them out again under callMutex, and teardown of the
 * foreground call goes through finalizeCall.
 */
package com.example.sip

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.core.content.ContextCompat
import com.example.data.repository.CallLogsRepository
import com.example.data.repository.CallRecordingsRepository
import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticLogger
import com.example.diagnostics.DiagnosticSnapshot
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.AudioCodec
import com.example.domain.model.AudioRoute
import com.example.domain.model.BatterySnapshot
import com.example.domain.model.CallDirection
import com.example.domain.model.CallIntelligenceSnapshot
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.CallState
import com.example.domain.model.CallStateMachine
import com.example.domain.model.CallStatus
import com.example.domain.model.HeldSecondaryCall
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipRegistrationState
import com.example.domain.model.SipTransport
import com.example.domain.model.VoicemailMwiState
import com.example.domain.model.WaitingIncomingCall
import com.example.entitlement.EntitlementManager
import com.example.security.AppSettingsPreferences
import com.example.security.SipCredentialVault
import com.example.service.ActiveCallService
import com.example.service.BatteryPowerMonitor
import com.example.service.CallIntelligenceMonitor
import com.example.service.PulseNotificationHelper
import com.example.service.SipKeepaliveService
import com.example.service.VibrationHapticsManager
import com.example.telecom.TelecomCallEventListener
import com.example.telecom.VoipTelecomController
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock


/**
 * Called by the keepalive loop while registered with no REGISTER pending; the result is how many
 * seconds to sleep before the next refresh REGISTER.
 */
internal fun registrationRefreshDelaySec(adaptiveHeartbeatSec: Int, expiresSeconds: Int): Long {
    /*
     * Refresh after three heartbeats, clamped to 45..180 seconds,
     * but never later than two thirds of the registration expiry.
     */
    val minSafeSec = 45L
    val maxSafeSec = 180L
    // Example: a 30-second heartbeat gives 90 seconds, inside the clamp. A 10-second heartbeat
    // gives 30, which is raised to 45. A 90-second heartbeat gives 270, which is cut to 180.
    val byHeartbeat = (adaptiveHeartbeatSec * 3L).coerceIn(minSafeSec, maxSafeSec)
    // The expiry is floored at 1 before scaling, and the result is floored at 1 after the integer
    // division, so an expiry of 0 or 1 still yields 1 second rather than 0. An expiry of 300 gives
    // 200; an expiry of 60 gives 40.
    val byExpiry = (expiresSeconds.coerceAtLeast(1) * 2L / 3L).coerceAtLeast(1L)
    // Worked case: heartbeat 30 with expiry 60 gives min(90, 40) = 40 seconds, so a short
    // registrar expiry wins over the heartbeat rule.
    return min(byHeartbeat, byExpiry)
}

/**
 * Parses the effective registration expiry from a 2xx REGISTER response.
 * The Contact expires parameter takes precedence over the Expires header;
 * falls back to 300 seconds when neither is usable.
 */
internal fun parseRegistrationExpirySeconds(
    expiresHeader: String?,
    contactHeader: String?
): Int {
    // Case-insensitive search for the first ';expires=' digits anywhere in the Contact text; when
    // one header lists several bindings, the first one wins. Example: Contact
    // '<sip:u@h>;expires=120' with Expires 3600 returns 120. Digits too long for Int make
    // toIntOrNull return null, so the Expires header is used instead.
    val contactExpiry = Regex("""(?i);\s*expires\s*=\s*(\d+)""")
        .find(contactHeader.orEmpty())
        ?.groupValues
        ?.getOrNull(1)
        ?.toIntOrNull()
    // A Contact value of 0 is returned as 0; the REGISTER 2xx handler treats a non-positive result
    // as an error state, not as a registration.
    if (contactExpiry != null) return contactExpiry
    // The header is trimmed and must be a whole integer: ' 600 ' gives 600, while '600;x', an
    // empty value or a missing header gives the 300-second default.
    return expiresHeader
        ?.trim()
        ?.toIntOrNull()
        ?: 300
}

/**
 * SIP signaling engine.
 *
 * Transports:
 * - STREAM socket: every transport other than UDP
 * - DATAGRAM socket: UDP
 *
 * Keeps the signalling transport, registration, OPTIONS, message-summary and dialog state in one
 * object; only the fields marked Volatile or Concurrent are built for use across threads.
 */
@Singleton
class SipEngine @Inject constructor(
    private val context: Context,
    internal val vault: SipCredentialVault,
    private val callLogsRepository: CallLogsRepository,
    internal val callRecordingsRepository: CallRecordingsRepository,
    val telecomController: VoipTelecomController,
    val diagnosticLogger: DiagnosticLogger,
    private val appSettingsPreferences: AppSettingsPreferences,
    internal val batteryPowerMonitor: BatteryPowerMonitor,
    internal val callIntelligenceMonitor: CallIntelligenceMonitor,
    private val vibrationHapticsManager: VibrationHapticsManager,
    internal val entitlementManager: EntitlementManager,
    private val isAppInForeground: () -> Boolean
) {
    /**
     * These timeouts drive the REGISTER, OPTIONS and SUBSCRIBE transaction watchdogs and the
     * network debounce. All are in milliseconds except the default SUBSCRIBE expiry, which is in
     * seconds.
     */
    companion object {
        /**
         * Both isTransportLiveAndRegistered and the keepalive loop treat a REGISTER left
         * unanswered this long as a dead registration.
         */
        private const val REGISTRATION_RESPONSE_TIMEOUT_MS = 15_000L
        private const val OPTIONS_RESPONSE_TIMEOUT_MS = 8_000L
        private const val DEFAULT_MESSAGE_SUMMARY_EXPIRES_SECONDS = 3_600
        private const val MESSAGE_SUMMARY_RESPONSE_TIMEOUT_MS = 10_000L
        /**
         * Network callbacks that arrive within this window of each other collapse into one
         * re-registration or handover run.
         */
        private const val NETWORK_CHANGE_DEBOUNCE_MS = 450L
        /**
         * Two CRLF pairs sent as a lightweight keepalive. The stream receive loop discards leading
         * CR and LF bytes, so such runs between messages never break framing.
         */
        private const val RFC_CRLF = "\r\n\r\n"
        /**
         * Attaches the ringing second call to the foreground session as a descriptor; the display
         * name falls back to the caller number when the identity carries no name.
         */
        private fun ActiveCallSession.withWaitingCall(
            incomingCallId: String,
            pai: SipMessageParser.PaiIdentity
        ): ActiveCallSession =
            copy(waitingIncomingCall = WaitingIncomingCall(
                callId = incomingCallId,
                remoteUri = pai.uri,
                remoteDisplayName = pai.callerName ?: pai.callerNumber,
                remoteNumber = pai.callerNumber
            ))
    }

    /**
     * All background work runs on this scope. SupervisorJob stops one failed child from cancelling
     * the receive loop, the keepalive loops and the timers that share it.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * One audio engine instance serves every call leg; swapping or answering legs re-targets it
     * with startMedia instead of creating another.
     */
    val rtpAudioEngine = RtpAudioEngine(context, diagnosticLogger)

    /**
     * Written by the registration, receive-loop and disconnect paths; registrationState exposes
     * the same object under a read-only type.
     */
    internal val _registrationState = MutableStateFlow<SipRegistrationState>(SipRegistrationState.Offline)
    val registrationState: StateFlow<SipRegistrationState> = _registrationState

    /**
     * Expiry granted by the last 2xx to the voicemail SUBSCRIBE. It sets the refresh delay and the
     * Expires value of later refreshes and auth retries.
     */
    internal var messageSummaryExpiresSeconds: Int = DEFAULT_MESSAGE_SUMMARY_EXPIRES_SECONDS
    /**
     * Current message-summary subscription. The send, timeout and refresh paths compare against it
     * by identity, so work belonging to a replaced subscription is dropped.
     */
    internal var messageSummarySubscription: MessageSummarySubscription? = null
    private val _voicemailMwiState = MutableStateFlow(VoicemailMwiState())
    val voicemailMwiState: StateFlow<VoicemailMwiState> = _voicemailMwiState

    /**
     * Holds the call lifecycle. Most call paths transition it and then copy its session into
     * _activeCall, but the stats collector, declineIncomingCall and endActiveCall write
     * _activeCall directly.
     */
    val callStateMachine = CallStateMachine()
    val callState: StateFlow<CallState> = callStateMachine.state

    /**
     * Pass-through of the power monitor's flow; the keepalive and OPTIONS loops read
     * effectiveHeartbeatIntervalSec from it on each round.
     */
    val batteryState: StateFlow<BatterySnapshot> = batteryPowerMonitor.batteryState

    val callIntelligenceState: StateFlow<CallIntelligenceSnapshot> = callIntelligenceMonitor.snapshot

    /**
     * Snapshot of the foreground call for the UI, null when idle; held and waiting legs appear
     * only as descriptors inside it.
     */
    internal val _activeCall = MutableStateFlow<ActiveCallSession?>(null)
    val activeCall: StateFlow<ActiveCallSession?> = _activeCall

    /**
     * One-shot UI events emitted by the engine, kept separate from [activeCall]
     * so transient messages don't overwrite the live call snapshot.
     */
    val _callEvents = MutableSharedFlow<String>(extraBufferCapacity = 10)
    /**
     * No replay is configured, so an event emitted while nothing collects is dropped, and a late
     * subscriber never sees earlier messages. Up to 10 events can wait for a slow collector before
     * tryEmit fails.
     */
    val callEvents: SharedFlow<String> = _callEvents

    /**
     * Set true only after startForegroundService returned without throwing;
     * markStandbyServiceStopped and the stop and downgrade paths set it back to false.
     */
    private val _isStandbyServiceActive = MutableStateFlow(false)
    val isStandbyServiceActive: StateFlow<Boolean> = _isStandbyServiceActive

    // Cached copy of the persisted [AppFeatureSettings].
    // This is read across threads, so @Volatile makes each read see the latest assigned settings.
    @Volatile internal var currentSettings: AppFeatureSettings = AppFeatureSettings()

    // Lock used to serialize call-control state transitions
    internal val callMutex = Mutex()

    /** Serialises registration flows. */
    private val registrationMutex = Mutex()

    /** Guards CSeq allocation for outgoing requests. */
    private val cseqLock = Any()

    /** Call IDs that have already been finalised. */
    internal val finalizedCallIds = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * One outstanding BYE per Call-ID. handleByeResponse looks the entry up by the response's
     * Call-ID and then checks the CSeq; storing a new BYE for the same call marks the displaced
     * entry completed.
     */
    internal val pendingByeTransactions = ConcurrentHashMap<String, PendingByeTransaction>()

    /**
     * Monotonic hold SDP version counter. Each hold/unhold toggle increments this
     * before building the re-INVITE SDP.
     * Seeded from current epoch seconds. Being atomic, each `incrementAndGet` gives concurrent
     * hold re-INVITEs distinct, rising values.
     */
    private val holdSdpVersionCounter = AtomicLong(System.currentTimeMillis() / 1000L)

    /**
     * Dialog of a second incoming call that rings while another call is connected. It is set only
     * when call waiting is offered, and cleared when that call is answered, declined, cancelled,
     * timed out or promoted by finalizeCall.
     */
    @Volatile
    private var waitingSlot: SipDialogSlot? = null

    /** Second dialog kept on hold alongside the active call. */
    @Volatile internal var secondaryHeldSlot: SipDialogSlot? = null

    /** Ring timeout for the waiting slot. */
    private var waitingRingTimeoutJob: Job? = null

    /** INVITE request for the active call. */
    var currentInviteRequest: ParsedSipMessage? = null

    /** Callback so the home screen widget can refresh on registration state changes. */
    @Volatile
    var onRegistrationStateChangedForWidget: (() -> Unit)? = null

    // Tracking to correlate original registration with auth challenge
    private var regCallId = UUID.randomUUID().toString()
    /**
     * Incremented for every REGISTER, challenge retries included, so each request on the fixed
     * registration Call-ID carries a higher CSeq.
     */
    private var regCseq = 1
    /**
     * The registration Call-ID and From tag are not reassigned in this class, so every REGISTER
     * from one engine instance shares them. The registrar therefore sees refreshes and auth
     * retries as one registration.
     */
    private var regFromTag = UUID.randomUUID().toString().take(8)
    /**
     * Stamped just before each REGISTER is sent. A value later than the Registered state's
     * heartbeat time means a REGISTER is still unanswered.
     */
    @Volatile
    private var lastRegSentAtMs: Long = 0L

    /**
     * Out-of-dialog OPTIONS pings reuse this Call-ID with a rising CSeq; in-dialog pings use the
     * call's own Call-ID and dialog CSeq instead.
     */
    private var optionsCallId = UUID.randomUUID().toString()
    private var optionsCseq = 1

    /** Remote signaling peer of the open transport. */
    var activeDomain: String? = null
        private set
    /**
     * Port after any tier downgrade, so it can differ from the port stored in the vault.
     */
    var activePort: Int = 0
        private set
    /**
     * Tier-adjusted transport of the open socket. It selects the send path in sendRawSip and the
     * receive loop branch, and it is the transport named in every built message.
     */
    internal var activeTransport: SipTransport = SipTransport.UDP

    /**
     * Each job field holds the single running instance of its loop or timer. Every starter cancels
     * the old job before assigning a new one, which stops loops from multiplying across
     * reconnects.
     */
    private var listenerJob: Job? = null
    private var keepaliveJob: Job? = null
    private var optionsPingJob: Job? = null
    private var optionsResponseTimeoutJob: Job? = null
    private var connectivityCallbackJob: Job? = null
    private var messageSummaryRefreshJob: Job? = null
    private var messageSummaryTimeoutJob: Job? = null
    /**
     * At most one OPTIONS transaction is tracked. A new ping is refused while this is set; the
     * matched response or the 8-second timer clears it.
     */
    private var pendingOptionsTransaction: PendingOptionsTransaction? = null
    /**
     * CSeq of the SUBSCRIBE awaiting a response. Responses with any other CSeq are ignored, and a
     * non-null value blocks starting another subscription.
     */
    private var pendingMessageSummaryCseq: Int? = null
    /**
     * Used for both TCP and TLS. registerWithCredentials closes all sockets before opening one, so
     * only one of streamSocket and udpSocket is set at a time.
     */
    internal var streamSocket: Socket? = null
    private var streamOutput: OutputStream? = null
    internal var udpSocket: DatagramSocket? = null
    /**
     * Handle of the last network seen by the connectivity callback; comparing against it lets
     * onAvailable ignore re-announcements of the same network.
     */
    @Volatile
    private var lastObservedNetworkHandle: Long? = null
    /**
     * IPv4 address used in Via and as the fallback for Contact and SDP. It is first guessed from
     * the network interfaces, then replaced by the socket's bound address when that is a usable
     * IPv4 address.
     */
    internal var localIp: String = ""
    internal var localPort: Int = 0
    /** 35-second inbound ring timeout — automatically marks MISSED. */
    private var ringTimeoutJob: Job? = null
    /**
     * 30-second guard for an outstanding REFER. transferCallSteps arms it, and it is cancelled on
     * NOTIFY success, on REFER failure and in finalizeCall.
     */
    internal var referTimeoutJob: Job? = null
    /**
     * These fields are volatile because they are read and written from more than one thread, not
     * only under callMutex.
     *
     * Read on the caller's thread in transferCall while the transfer coroutine may change it on an
     * IO thread.
     */
    @Volatile
    internal var pendingReferTransaction: PendingReferTransaction? = null
    /**
     * When true, finalizeCall runs applyProDowngradeNow once the call has returned to idle,
     * provided the tier is still not Pro, and then clears the flag.
     */
    @Volatile
    internal var pendingDowngradeAfterCall: Boolean = false
    /**
     * Same rule here: keys are Int and neither keys nor values may be null.
     * Keyed by the CSeq of the outstanding re-INVITE, which changes on every auth retry.
     */
    private val pendingHoldReInvites = ConcurrentHashMap<Int, PendingHoldReInvite>()
    // Remote RTP target and Call-ID of the current dialog.
    private var activeRemoteIp: String? = null
    /**
     * Remote RTP port from the latest SDP; 0 when none was parsed, which is also the value
     * startMedia receives in that case.
     */
    private var activeRemoteRtpPort: Int = 0
    /**
     * Call-ID of the dialog described by the active* fields below. Hold, handover and re-INVITE
     * handlers update those fields only when their Call-ID matches this one.
     */
    internal var activeDialogCallId: String? = null
    // Dialog state of the primary call
    internal var activeDialogFrom: String = ""
    /**
     * Remote party's header: the To of an outgoing call, or the INVITE's From for an incoming one.
     * A 'tag=' inside it marks an established dialog for the BYE and in-dialog OPTIONS decisions.
     */
    internal var activeDialogTo: String = ""
    /**
     * Local CSeq counter for in-dialog requests; nextDialogCseq pre-increments it under cseqLock.
     * It is copied into and out of dialog slots so each leg keeps its own sequence.
     */
    var activeDialogCseq: Int = 1
    /**
     * CSeq and Via branch of the most recent INVITE. ACKs to non-2xx responses and CANCEL reuse
     * them because they must match the INVITE transaction.
     */
    internal var activeInviteCseq: Int = 0
    internal var activeInviteBranch: String = ""
    /**
     * Route set for in-dialog requests: the reversed Record-Route of responses on outgoing calls,
     * or the Record-Route as received on incoming calls.
     */
    var activeRouteSet: List<String> = emptyList()
    /**
     * Remote Contact URI that in-dialog requests are sent to; callers fall back to the remote URI
     * when it is empty.
     */
    internal var activeRemoteContact: String = ""
    /**
     * Codec, payload type and telephone-event type agreed for the live call. Re-INVITEs and slot
     * snapshots reuse them so a re-offer does not renegotiate.
     */
    private var activeNegotiatedCodec: AudioCodec = AudioCodec.PCMU
    private var activeTelephoneEventPt: Int = 101
    /**
     * Media keys for the live call, set from SDES negotiation and passed to startMedia; the slots
     * carry their own copies.
     */
    internal var activeSrtpContext: SrtpSessionContext? = null
    /** Local SDES crypto attribute advertised in the SDP. */
    internal var activeLocalSdesCrypto: SdesCryptoAttribute? = null
    /**
     * Credentials bound to the live dialog. They are cleared on disconnect and teardown, after
     * which callers decrypt the vault instead.
     */
    internal var activeCallCredentials: SipCredentials? = null
    /**
     * Set once the PBX rejected an SRTP offer, so the retried INVITE and any later INVITE on this
     * call offer plain RTP.
     */
    internal var activeSrtpFallbackAttempted: Boolean = false
    /** NAT-mapped public address; preferred over the local address when advertising. */
    internal var natMappedIp: String? = null
    internal var natMappedPort: Int? = null
    /**
     * Guards the outgoing 2xx path: once true, a retransmitted 200 OK is only ACKed, and media is
     * not restarted.
     */
    var activeCallMediaStarted: Boolean = false

    /** Whether the foreground call is a consultation leg for an attended transfer. */
    internal var activeIsConsultativeForTransfer: Boolean = false
    private var activeNegotiatedPt: Int = 0
    /**
     * Number of authenticated INVITE retries for the live call; the first two challenges are
     * answered and a third 401/407 fails the call.
     */
    var activeAuthRetries: Int = 0

    /**
     * Wiring done once per engine instance: the connectivity callback first, then the telecom
     * listener, the audio-state callback, and three collectors on the IO scope.
     */
    init {
        registerUnifiedNetworkHandoverCallback()
        // Hook up callback for telecom events
        telecomController.eventListener = object : TelecomCallEventListener {
            // Telecom reports a route change for a call; it is ignored unless it concerns the
            // foreground call. The audio engine is synced first so the device lists read next
            // reflect the new route.
            override fun onEndpointRouteChanged(callId: String, route: AudioRoute, endpointName: String?) {
                val activeSession = _activeCall.value ?: return
                if (activeSession.callId != callId) return

                rtpAudioEngine.syncRouteFromTelecom(route, endpointName)
                
                val availableDeviceOptions = rtpAudioEngine.getAvailableOutputDevices()
                val availableMicOptions = rtpAudioEngine.getAvailableMicDevices()
                _activeCall.value = callStateMachine.updateSession {
                    val isSpeakerRoute = route == AudioRoute.SPEAKER
                    // Output selection order: a device on the reported route whose name equals the
                    // endpoint name ignoring case, then any device on that route, then the
                    // previous selection. Example: route BLUETOOTH with name 'Car' picks the
                    // Bluetooth entry named 'car' over another Bluetooth entry listed first.
                    val selectedOutId = availableDeviceOptions
                        .firstOrNull {
                            it.route == route && !endpointName.isNullOrBlank() &&
                                it.name.equals(endpointName, ignoreCase = true)
                        }
                        ?.id ?: availableDeviceOptions.firstOrNull { it.route == route }?.id ?: it.selectedOutputDeviceId
                    // The microphone has no name match; it takes the first input on the route or
                    // keeps the previous choice.
                    val selectedMicId = availableMicOptions.firstOrNull { it.route == route }?.id ?: it.selectedMicDeviceId
                    
                    it.copy(
                        isSpeakerOn = isSpeakerRoute,
                        audioRoute = route,
                        availableOutputDevices = availableDeviceOptions,
                        selectedOutputDeviceId = selectedOutId,
                        availableMicDevices = availableMicOptions,
                        selectedMicDeviceId = selectedMicId,
                        bluetoothScoState = rtpAudioEngine.bluetoothScoState,
                        connectedBluetoothName = if (endpointName != null && route == AudioRoute.BLUETOOTH) endpointName else rtpAudioEngine.connectedBluetoothName,
                        hasBluetoothPermission = rtpAudioEngine.hasBluetoothPermission()
                    )
                }.sessionOrNull
            }

            // Delegates to setHoldState, which returns early unless the call is ACTIVE or ON_HOLD
            // and the requested state differs, so a repeated request sends no second re-INVITE.
            override fun onHoldRequested(callId: String, hold: Boolean) {
                val activeSession = _activeCall.value ?: return
                if (activeSession.callId == callId) {
                    setHoldState(hold)
                }
            }

            // Acts only when the requested mute differs from the session, so an echo of this
            // engine's own mute change does not loop.
            override fun onMuteRequested(callId: String, muted: Boolean) {
                val activeSession = _activeCall.value ?: return
                if (activeSession.callId == callId && activeSession.isMuted != muted) {
                    rtpAudioEngine.setMuted(muted)
                    
                    _activeCall.value = callStateMachine.updateSession {
                        it.copy(isMuted = muted)
                    }.sessionOrNull
                    startOrUpdateActiveCallService()
                }
            }

            // Only stops vibration and logs; no SIP message is sent and the call stays in
            // INCOMING_RINGING.
            override fun onSilenceRequested(callId: String) {
                vibrationHapticsManager.stopAllVibrations()
                diagnosticLogger.log(
                    category = DiagnosticCategory.TELECOM,
                    title = "Silenced incoming ringer",
                    detail = "callId=$callId"
                )
            }
        }

        // Mirror audio route and device changes from the audio engine into the active session
        rtpAudioEngine.onAudioStateChanged = { route, outputs, selectedOut, mics, selectedMic, scoState, btName, btPermGranted ->
            if (_activeCall.value != null) {
                // Ignored while idle, so device changes between calls do not create a session;
                // when a call exists, the update goes through the state machine.
                _activeCall.value = callStateMachine.updateSession {
                    it.copy(
                        isSpeakerOn = route == AudioRoute.SPEAKER,
                        audioRoute = route,
                        availableOutputDevices = outputs,
                        selectedOutputDeviceId = selectedOut,
                        availableMicDevices = mics,
                        selectedMicDeviceId = selectedMic,
                        bluetoothScoState = scoState,
                        connectedBluetoothName = btName,
                        hasBluetoothPermission = btPermGranted
                    )
                }.sessionOrNull
            }
        }

        // Subscribe to global App settings preferences
        scope.launch {
            // collectLatest replaces the cached settings on each emission and pushes the keepalive
            // interval and battery flags into the power monitor, which recomputes the effective
            // heartbeat.
            appSettingsPreferences.settingsFlow.collectLatest { settings ->
                currentSettings = settings
                batteryPowerMonitor.refreshPolicy(
                    settings.sipOptionsKeepAliveIntervalSec,
                    settings.adaptiveHeartbeatEnabled,
                    settings.smartBatteryModeEnabled
                )
            }
        }

        // Monitor real-time battery state changes to adjust heartbeat intervals
        scope.launch {
            // Seeded with the current interval so the StateFlow's initial replay is not counted as
            // a change.
            var prevInterval = batteryPowerMonitor.batteryState.value.effectiveHeartbeatIntervalSec
            batteryPowerMonitor.batteryState.collectLatest { batteryState ->
                if (batteryState.effectiveHeartbeatIntervalSec != prevInterval) {
                    prevInterval = batteryState.effectiveHeartbeatIntervalSec

                    // A re-REGISTER is sent only while registered and provisioned. first()
                    // suspends, and under collectLatest a newer battery state cancels this
                    // evaluation while it waits.
                    if (registrationState.value is SipRegistrationState.Registered && vault.vaultMetadataFlow.first().isProvisioned) {
                        // Launched separately, so waiting for registrationMutex never holds up
                        // battery collection.
                        scope.launch {
                            registrationMutex.withLock {
                                diagnosticLogger.log(
                                    category = DiagnosticCategory.NETWORK,
                                    title = "Battery heartbeat switched to ${batteryState.effectiveHeartbeatIntervalSec}s cycles",
                                    detail = "Battery saver mode active: ${batteryState.smartBatteryDowngradeActive} (${batteryState.levelPercent}%). SIP keepalive re-sent to PBX to refresh firewalls and NAT."
                                )
                                // REGISTER without credentials; a 401/407 reply is answered by the
                                // response handler with a digest retry. A decryption failure skips
                                // the send.
                                runCatching { vault.decryptForSession() }.getOrNull()?.let { sendRegisterPacket(it, null, null) }
                            }
                        }
                    }
                }
            }
        }

        // Monitor real-time RTP statistics to update Call Quality Benchmark
        scope.launch {
            // update is atomic and returns null if the call ended between the check and the write,
            // so a late stats tick cannot bring back a cleared session.
            rtpAudioEngine.stats.collectLatest { networkStats ->
                if (_activeCall.value != null) {
                    _activeCall.update { current ->
                        if (current == null) return@update null
                        // The engine's stats already carry the estimator's quality classification.
                        current.copy(
                            rtpPacketsSent = networkStats.packetsSent,
                            rtpPacketsReceived = networkStats.packetsReceived,
                            audioLevel = networkStats.audioLevel,
                            qualityStats = networkStats.qualityStats
                        )
                    }
                }
            }
        }
    }

    /**
     * Pre-increment under cseqLock: with activeDialogCseq at 5, the caller gets 6 and the field
     * holds 6.
     */
    private fun nextDialogCseq(): Int = synchronized(cseqLock) { ++activeDialogCseq }

    /**
     * Manual DND applies on every tier; the schedule applies only to Pro.
     */
    private val isEffectiveDndForTier: Boolean
        get() = currentSettings.dndEnabled ||
            (entitlementManager.isPro.value && currentSettings.dndSchedule.isActiveNow())

    /**
     * Returns codecs in the user's selected order, filtered by tier, with Opus dropped on devices
     * that lack it. Callers take the first entry as the default codec and pass the whole list to
     * SDP parsing and offers.
     */
    internal fun effectiveCodecList(): List<AudioCodec> {
        val isPro = entitlementManager.isPro.value
        val base = EntitlementManager
            .filterCodecsForTier(currentSettings.selectedCodecs, isPro)
            .filter { it != AudioCodec.OPUS || OpusCodecSession.isSupportedOnDevice }
        // Battery narrowing applies only to Pro users, and only while the power monitor reports a
        // downgrade.
        if (
            !isPro ||
            !batteryPowerMonitor.batteryState.value.smartBatteryDowngradeActive
        ) {
            return base
        }
        val narrowed = base.filter { it in AudioCodec.smartBatterySelection }
        // If none of the selected codecs is in the battery set, the list falls back to PCMU then
        // PCMA rather than becoming empty.
        return if (narrowed.isNotEmpty()) narrowed else listOf(AudioCodec.PCMU, AudioCodec.PCMA)
    }

    /**
     * The free tier gets an explanatory event; Pro runs an immediate evaluation on the IO scope.
     */
    fun triggerNetworkProbeNow() {
        if (!entitlementManager.isPro.value) {
            _callEvents.tryEmit("Call Intelligence probes require PulseSIP Pro.")
            return
        }
        scope.launch { callIntelligenceMonitor.evaluateNow() }
    }

    /**
     * Requires Pro and a connected foreground call (ACTIVE or ON_HOLD); the toggle itself runs in
     * recordingToggleFlow on the IO scope.
     */
    fun toggleInCallRecording() {
        if (!entitlementManager.isPro.value) {
            _callEvents.tryEmit("Call Recording requires PulseSIP Pro.")
            return
        }
        val session = _activeCall.value ?: return
        if (
            session.state != CallLifecycleState.ACTIVE &&
            session.state != CallLifecycleState.ON_HOLD
        ) {
            return
        }
        scope.launch { recordingToggleFlow(session) }
    }

    /**
     * Marks the session as recording only if the audio engine returned a file path; a null path
     * leaves the session unchanged and emits no event. The label prefers the PAI display name, and
     * the destination uses the URI when the number is blank.
     */
    internal fun startRecordingForSession(session: ActiveCallSession) {
        if (!entitlementManager.isPro.value) {
            return
        }
        val name = session.paiDisplayName ?: session.remoteDisplayName
        val destination = session.remoteNumber.ifBlank { session.remoteUri }
        val path = rtpAudioEngine.startCallRecording(
            callId = session.callId,
            displayName = name,
            destinationLabel = destination
        )
        if (path != null) {
            _activeCall.value = callStateMachine.updateSession {
                it.copy(
                    isRecording = true,
                    recordingStartedAtMs = System.currentTimeMillis(),
                    recordingFilePath = path
                )
            }.sessionOrNull
            _callEvents.tryEmit("Recording started locally")
        }
    }

    fun markStandbyServiceStopped() {
        _isStandbyServiceActive.value = false
    }

    /**
     * The free tier forces the flag false. With forceRefresh the start intent is sent again even
     * while the flag is true, which the REGISTER 2xx handler relies on.
     */
    fun startBackgroundStandbyService(forceRefresh: Boolean = false) {
        if (!entitlementManager.isPro.value) {
            _isStandbyServiceActive.value = false
            diagnosticLogger.log(DiagnosticCategory.NETWORK, "Skipped Always-On standby (Free Tier)")
            return
        }
        if (_isStandbyServiceActive.value && !forceRefresh) {
            return
        }
        val intent = Intent(context, SipKeepaliveService::class.java).apply {
            action = "com.example.action.START_STANDBY"
        }
        // startForegroundService can throw when the OS refuses a foreground start; that is caught
        // and recorded as a deferred start with the flag left false.
        val started = runCatching { ContextCompat.startForegroundService(context, intent) }.isSuccess
        _isStandbyServiceActive.value = started
        diagnosticLogger.log(
            DiagnosticCategory.NETWORK,
            if (started) {
                "Background SIP standby started"
            } else {
                "Deferred background SIP standby (OS restricted FGS)"
            }
        )
    }

    /**
     * Asks the service to stop, clears the flag and tears down SIP, so stopping standby also takes
     * the account offline.
     */
    fun stopBackgroundStandbyService() {
        val intent = Intent(context, SipKeepaliveService::class.java).apply {
            action = "com.example.action.STOP_STANDBY"
        }
        runCatching { context.startService(intent) }
        _isStandbyServiceActive.value = false
        disconnectSip()
    }

    /**
     * The authenticated flag is cleared first, so the doze and network-change paths that check it
     * stop re-registering.
     */
    fun logOutSession() {
        scope.launch {
            appSettingsPreferences.setSessionAuthenticated(false)
            stopBackgroundStandbyService()
        }
    }

    /** True while the cached registration is within its expiry window and the transport socket is open. */
    fun isTransportLiveAndRegistered(): Boolean {
        // Only the Registered state can count as live; every other state returns false.
        val registered = _registrationState.value as? SipRegistrationState.Registered ?: return false
        val nowMs = System.currentTimeMillis()
        // Example: an expiry of 300 gives a 300,000 ms window. If the last accepted REGISTER was
        // 301 seconds ago, the binding counts as expired even with an open socket.
        val expiryWindowMs = registered.expiresSeconds.coerceAtLeast(1) * 1000L
        if (nowMs - registered.lastHeartbeatEpochMs >= expiryWindowMs) {
            return false
        }
        // A REGISTER sent after the last acceptance and still unanswered after 15 seconds also
        // counts as dead; below 15 seconds it is still treated as live.
        if (
            lastRegSentAtMs > registered.lastHeartbeatEpochMs &&
            nowMs - lastRegSentAtMs >= REGISTRATION_RESPONSE_TIMEOUT_MS
        ) {
            return false
        }
        // A UDP socket is live while not closed; a stream socket must also report connected.
        return when (activeTransport) {
            SipTransport.UDP -> udpSocket?.let { !it.isClosed } == true
            else -> streamSocket?.let { !it.isClosed && it.isConnected } == true
        }
    }

    /**
     * Connects and registers with the stored credentials, keeping an already live registration
     * unless a reconnect is forced. Registration is serialized through [registrationMutex].
     */
    fun connectAndRegister(
        startStandbyIfAuto: Boolean = true,
        forceReconnect: Boolean = false,
    ) {
        // All work runs on the IO scope, so the caller returns at once.
        scope.launch {
            val credentials = try {
                vault.decryptForSession()
            } catch (e: Throwable) {
                null
            }
            // Missing or unusable credentials leave an Error state, and no socket work is done.
            if (credentials == null || !credentials.isValidForRegistration()) {
                _registrationState.value =
                    SipRegistrationState.Error("No valid encrypted SIP credentials found. Provision your PBX first.")
                diagnosticLogger.log(DiagnosticCategory.ERROR, "SIP connect aborted", "Vault empty or invalid credentials")
                return@launch
            }

            val isAlreadyAuthenticated = try {
                appSettingsPreferences.settingsFlow.first().isSessionAuthenticated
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
                // Standby starts before the registration lock is taken, and only for an already
                // authenticated Pro session with background reconnect enabled.
                startBackgroundStandbyService()
            }

            // registrationMutex is not reentrant, so registerWithCredentials and anything it calls
            // must not try to take it again.
            registrationMutex.withLock {
                // Without forceReconnect, a live registration is kept as it is, for example when
                // the UI re-attaches.
                if (!forceReconnect && isTransportLiveAndRegistered()) {
                    diagnosticLogger.log(DiagnosticCategory.NETWORK, "Preserved live SIP socket & registration", "Skipped reconnect on UI re-attach (${credentials.sipUri()})")
                    return@withLock
                }

                // Also skipped when a registration is already in progress and its receive loop is
                // running, so two callers do not open two sockets.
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
     * Doze-time heartbeat. It recovers a dead registration; on a live one it sends CRLF, an
     * optional OPTIONS ping, and a REGISTER at most once per 50 seconds.
     */
    fun performDozeSafeKeepalive() {
        scope.launch {
            val isAuthenticated = try {
                appSettingsPreferences.settingsFlow.first().isSessionAuthenticated
            } catch (e: Throwable) {
                false
            }
            if (!isAuthenticated) return@launch

            val creds = try { vault.decryptForSession() } catch (e: Throwable) { null }
            if (creds == null || !creds.isValidForRegistration()) return@launch

            registrationMutex.withLock {
                val isConnected = isTransportLiveAndRegistered()
                if (!isConnected) {
                    diagnosticLogger.log(DiagnosticCategory.NETWORK, "Doze heartbeat recovering dropped SIP socket")
                    registerWithCredentials(creds)
                } else {
                    // A failed CRLF keepalive does not stop the OPTIONS ping or re-REGISTER below
                    try {
                        // Errors from the CRLF send are swallowed so the OPTIONS and REGISTER
                        // steps still run.
                        sendRawSip(RFC_CRLF, logTrace = false)
                    } catch (e: Throwable) {
                    }

                    if (currentSettings.sipOptionsKeepAliveEnabled) {
                        sendOptionsPingPacket(creds)
                    }

                    val now = System.currentTimeMillis()
                    // Example: if the last REGISTER went out 40 seconds ago nothing is sent; if it
                    // went out 55 seconds ago a fresh one is sent.
                    if (now - lastRegSentAtMs >= 50_000L) {
                        sendRegisterPacket(creds, null, null)
                    }
                }
            }
        }
    }

    // Network-change handling: registers the connectivity callback and schedules
    // a debounced re-registration or handover when the network moves.
    private fun registerUnifiedNetworkHandoverCallback() {
        // Setup failures, such as a missing permission, are logged instead of escaping from the
        // constructor.
        runCatching {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Seeded from the current default network so that network's own onAvailable does not
            // look like a switch.
            lastObservedNetworkHandle = connectivityManager.activeNetwork?.networkHandle
            val request =
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
            connectivityManager.registerNetworkCallback(
                request,
                object : ConnectivityManager.NetworkCallback() {
                    // onAvailable fires for every matching network. Work is scheduled only when a
                    // handle differs from the last one seen, and only after some handle has been
                    // seen.
                    override fun onAvailable(network: Network) {
                        val newHandle = network.networkHandle
                        val prev = lastObservedNetworkHandle
                        lastObservedNetworkHandle = newHandle
                        if (prev != null && prev != newHandle) {
                            scheduleDebouncedHandover("Network switched ($prev -> $newHandle)")
                        }
                    }

                    // On loss, the network that is now the default is compared with the last one
                    // seen; if no default network remains, nothing is scheduled.
                    override fun onLost(network: Network) {
                        val activeAfterLoss = runCatching { connectivityManager.activeNetwork?.networkHandle }
                            .getOrNull()
                        if (activeAfterLoss != null && activeAfterLoss != lastObservedNetworkHandle) {
                            lastObservedNetworkHandle = activeAfterLoss
                            scheduleDebouncedHandover("Primary network lost; switching to $activeAfterLoss")
                        }
                    }
                },
            )
        }.onFailure { error ->
            diagnosticLogger.log(
                DiagnosticCategory.NETWORK,
                "NetworkCallback setup note",
                error.message ?: "unavailable",
            )
        }
    }

    // Cancels any pending run, then after the debounce either hands over the live
    // call or re-registers under the registration lock.
    private fun scheduleDebouncedHandover(reason: String) {
        // Debounce: each call cancels the pending run. Example: callbacks at 0 ms and 200 ms leave
        // only the second one, which runs at 650 ms.
        connectivityCallbackJob?.cancel()
        connectivityCallbackJob =
            scope.launch {
                delay(NETWORK_CHANGE_DEBOUNCE_MS)
                // Skipped when the user is logged out or the credentials are unusable.
                val authenticated = runCatching { appSettingsPreferences.settingsFlow.first().isSessionAuthenticated }.getOrElse { false }
                if (!authenticated) return@launch
                val creds = runCatching { vault.decryptForSession() }.getOrNull() ?: return@launch
                if (!creds.isValidForRegistration()) return@launch

                val call = _activeCall.value
                // A call that is ACTIVE or ON_HOLD and whose dialog is the primary one is moved to
                // the new network, instead of doing a plain re-registration.
                val canHandover =
                    call != null &&
                        (call.state == CallLifecycleState.ACTIVE || call.state == CallLifecycleState.ON_HOLD) &&
                        activeDialogCallId == call.callId
                if (canHandover && call != null) {
                    performActiveCallNetworkHandover(call, creds, reason)
                    return@launch
                }
                registrationMutex.withLock {
                    diagnosticLogger.log(DiagnosticCategory.NETWORK, "Network change: re-registering SIP", reason)
                    registerWithCredentials(creds)
                }
            }
    }

    /**
     * Re-registers on the new network, rebinds RTP and re-INVITEs the call with the new media
     * address. isHandoverInProgress stays set until the 2xx clears it or the 2.5-second fallback
     * below does.
     */
    private suspend fun performActiveCallNetworkHandover(call: ActiveCallSession, creds: SipCredentials, reason: String) {
        diagnosticLogger.log(DiagnosticCategory.NETWORK, "Starting live Wi-Fi/Cellular call handover", reason)

        _activeCall.value = callStateMachine.updateSession {
            it.copy(isHandoverInProgress = true)
        }.sessionOrNull

        // tryEmit never suspends, so the message is dropped if the 10-slot buffer is full.
        _callEvents.tryEmit("Switching network interface; keeping call connected...")

        // 1. Register again to bind with the new network

        registrationMutex.withLock {
            // The keepalive loop is not restarted, so the existing one keeps running;
            // registerWithCredentials still replaces the receive loop and the OPTIONS loop.
            registerWithCredentials(creds, restartKeepalive = false)
        }

        // 2. Re-bind the RTP socket to the new network and rediscover the public media endpoint
        val newLocalRtpPort = rtpAudioEngine.rebindSocketForHandover()
        val stunMapped = rtpAudioEngine.discoverStunEndpoint(creds.stunServer)
        // SDP address order: the STUN public endpoint, then the Via-reflected address, then the
        // local address. The re-registration cleared natMappedIp, so it holds a value only if a
        // response has already reported one.
        val sdpNatIp = stunMapped?.publicIp ?: natMappedIp ?: localIp
        val sdpNatPort = stunMapped?.publicPort ?: newLocalRtpPort
        // Signalling address for Via and Contact, which can differ from the media address above.
        val advertisedIp = natMappedIp ?: localIp
        val advertisedPort = natMappedPort ?: localPort

        // 3. Send hold re-INVITE and correlate the 200 OK for the real handover transition.
        val contactUri = activeRemoteContact.ifBlank { call.remoteUri }
        val fromUri = activeDialogFrom.ifBlank { "<sip:${creds.sipUsername}@${creds.sipDomain}>" }
        val toUri = activeDialogTo.ifBlank { "<${call.remoteUri}>" }
        // A fresh in-dialog CSeq; the response handler finds the pending entry by this number.
        val handoverCseq = nextDialogCseq()
        val branchSeed = UUID.randomUUID().toString()
        val branchSeedWithoutHyphens = branchSeed.replace("-","")
        // Via branch made of the standard z9hG4bK prefix plus 12 hex characters from a random
        // UUID.
        val handoverBranch = "z9hG4bK" + branchSeedWithoutHyphens.take(12)
        // Example: with the counter at 400 and the clock at 480 seconds, max(401, 481) = 481; with
        // the counter at 500, it is 501. The SDP origin version therefore rises across re-INVITEs.
        val handoverSdpVersion = maxOf(holdSdpVersionCounter.incrementAndGet(), System.currentTimeMillis() / 1000L + 1L)
        
        val selectedCodec = activeNegotiatedCodec
        // isHold copies the call's current hold state, so the handover leaves it unchanged.
        // isHandoverReInvite makes the 2xx handler re-target RTP.
        val pending = PendingHoldReInvite(
            callId = call.callId,
            isHold = call.isOnHold,
            credentials = creds,
            targetUri = contactUri,
            fromHeader = fromUri,
            toHeader = toUri,
            localIp = advertisedIp,
            localPort = advertisedPort,
            sdpIp = sdpNatIp,
            rtpPort = sdpNatPort,
            transport = activeTransport.name,
            routeSet = activeRouteSet.toList(),
            codecs = listOf(selectedCodec),
            dynamicPayloadTypeOverrides = mapOf(selectedCodec to activeNegotiatedPt),
            sessionVersion = handoverSdpVersion,
            cseqNumber = handoverCseq,
            viaBranch = handoverBranch,
            localSdesCrypto = activeLocalSdesCrypto,
            isHandoverReInvite = true
        )
        // Stored before sending so even an immediate response finds it.
        pendingHoldReInvites[handoverCseq] = pending

        val handoverReInvite = SipMessageParser.buildReInviteHold(
            targetUri = contactUri,
            fromHeader = fromUri,
            toHeader = toUri,
            localIp = advertisedIp,
            localPort = advertisedPort,
            sdpIp = sdpNatIp,
            rtpPort = sdpNatPort,
            transport = activeTransport.name,
            callId = call.callId,
            cseqNumber = handoverCseq,
            isHold = call.isOnHold,
            sipUsername = creds.sipUsername,
            codecs = listOf(selectedCodec),
            dynamicPayloadTypeOverrides = mapOf(selectedCodec to activeNegotiatedPt),
            routeSet = activeRouteSet.toList(),
            viaBranch = handoverBranch,
            sessionVersion = handoverSdpVersion,
            localSdesCrypto = activeLocalSdesCrypto
        )

        // The request goes out on the new socket opened by the re-registration above.
        sendRawSip(handoverReInvite)

        // Fail-safe: clear handover status after 2.5 seconds if it is still set for this call
        delay(2500)
        // Fallback after 2.5 seconds: the flag is cleared for this call even without confirmation,
        // while the pending entry stays until a response arrives.
        if (_activeCall.value?.callId == call.callId && _activeCall.value?.isHandoverInProgress == true) {
            _activeCall.value = callStateMachine.updateSession {
                it.copy(isHandoverInProgress = false)
            }.sessionOrNull
        }
    }

    /**
     * Entry point for the standby service; it shares the debounce with the connectivity callback.
     */
    fun onNetworkChanged() {
        scheduleDebouncedHandover(reason = "Service network callback")
    }

    /**
     * Drops the old transport and its per-transport state, applies tier limits, opens the socket,
     * then starts the receive loop, sends REGISTER and restarts the loops. Returns true once the
     * socket is open and the REGISTER was handed to sendRawSip, not once the registrar accepted
     * it.
     */
    internal suspend fun registerWithCredentials(rawCredentials: SipCredentials, restartKeepalive: Boolean = true): Boolean {
        // OPTIONS and SUBSCRIBE transactions belong to the old socket, so their timers and pending
        // markers are dropped before it closes.
        messageSummaryRefreshJob?.cancel()
        messageSummaryTimeoutJob?.cancel()
        messageSummarySubscription = null
        pendingMessageSummaryCseq = null
        pendingOptionsTransaction = null
        optionsResponseTimeoutJob?.cancel()
        // Pro copies the current voicemail state with fields updated to show that the monitor is
        // reconnecting; the free tier resets it to defaults.
        _voicemailMwiState.value = if (entitlementManager.isPro.value) {
            _voicemailMwiState.value.copy(false, "Reconnecting voicemail monitor")
        } else {
            VoicemailMwiState()
        }
        // Closing makes the old receive loop's blocking read fail, and that loop's socket check
        // then ends it.
        closeTransportSockets()

        // Downgrade transport and port when the current tier does not allow the requested ones
        val isPro = entitlementManager.isPro.value
        // Transport and port may be downgraded for the current tier; the stored credentials are
        // not changed here.
        val effectiveTransport = EntitlementManager.effectiveTransportForTier(rawCredentials.transport, isPro)
        val effectivePort = EntitlementManager.effectivePortForDowngrade(
            rawCredentials.port,
            rawCredentials.transport,
            effectiveTransport
        )
        val credentials = rawCredentials.copy(port = effectivePort, transport = effectiveTransport)

        // An outbound proxy, when set, is the socket peer instead of the SIP domain.
        activeDomain = credentials.outboundProxy.ifBlank { credentials.sipDomain }.trim()
        activePort = credentials.port
        activeTransport = credentials.transport
        localIp = resolveLocalIpAddress()
        // Reflected addresses belong to the previous connection; the first response on the new one
        // refills them from its Via.
        natMappedIp = null
        natMappedPort = null
        diagnosticLogger.updateMetrics { it.copy(localIp = localIp) }
        // Set before the socket opens; connectAndRegister uses this state, together with a running
        // listener, to skip duplicate attempts.
        _registrationState.value = SipRegistrationState.Registering(credentials.sipUri())
        diagnosticLogger.log(
            DiagnosticCategory.NETWORK,
            "Opening SIP ${credentials.transport.name} socket",
            "target=$activeDomain:$activePort localIp=$localIp pro=$isPro"
        )

        // Any exception, including a DNS failure, ends up in opened. The lookup prefers an IPv4
        // address, and getByName takes whatever resolves when there is none.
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
                    // A connected datagram socket lets sendRawSip send without an address and
                    // makes receive accept only datagrams from this peer.
                    val socket = DatagramSocket()
                    socket.connect(address, activePort)
                    localPort = socket.localPort
                    // After connect the OS has chosen the source address; it replaces localIp only
                    // when it is a specific, non-loopback IPv4 address.
                    socket.localAddress
                        ?.takeIf { !it.isAnyLocalAddress && !it.isLoopbackAddress && it is Inet4Address }
                        ?.hostAddress
                        ?.let { localIp = it }
                    udpSocket = socket
                }
                SipTransport.TCP -> {
                    val socket = Socket()
                    // The connect times out after 8 seconds; keepAlive turns on TCP keepalive
                    // probes for the socket.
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
                    // TLS uses the platform default trust store. Setting the HTTPS endpoint
                    // identification algorithm turns on hostname verification of the server
                    // certificate during the handshake.
                    val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                    val socket = factory.createSocket() as SSLSocket
                    socket.sslParameters = socket.sslParameters.apply {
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

        // On failure the keepalive loop is started when allowed. Because the state is Error, it
        // wakes every 15 seconds and retries with freshly decrypted credentials.
        if (opened.isFailure) {
            val err = opened.exceptionOrNull()
            val msg = err?.localizedMessage ?: "Unable to connect to PBX $activeDomain:$activePort"
            _registrationState.value = SipRegistrationState.Error(msg)
            diagnosticLogger.log(
                DiagnosticCategory.ERROR,
                "SIP socket connect failed",
                "${err?.javaClass?.simpleName}: $msg"
            )
            if (restartKeepalive) {
                startKeepaliveLoop()
            }
            return false
        }

        diagnosticLogger.updateMetrics { it.copy(localIp = localIp) }
        diagnosticLogger.log(
            DiagnosticCategory.NETWORK,
            "SIP socket connected",
            "local=$localIp:$localPort -> $activeDomain:$activePort"
        )
        // Call Intelligence runs only for Pro with the setting on. Its switch callback logs the
        // switch, emits an event and reuses the debounced network-change path.
        callIntelligenceMonitor.start(
            activeDomain.orEmpty(),
            activePort,
            isPro && currentSettings.callIntelligenceEnabled
        ) { targetTransport, reason ->
            diagnosticLogger.log(
                DiagnosticCategory.NETWORK,
                "Call Intelligence switch -> ${targetTransport.label}",
                reason
            )
            // tryEmit never suspends inside the callback. With 10 buffered events pending, further
            // events are dropped.
            _callEvents.tryEmit("Call Intelligence: $reason")
            onNetworkChanged()
        }
        // The receive loop is launched before the REGISTER goes out, and it captures these
        // tier-adjusted credentials for answering challenges.
        startReceiveLoop(credentials)
        sendRegisterPacket(credentials, null, null)
        if (restartKeepalive) {
            startKeepaliveLoop()
        }
        // The OPTIONS loop is restarted even when restartKeepalive is false.
        startOptionsKeepAliveLoop()
        return true
    }

    /**
     * One loop per socket: the previous listener is cancelled, and the new loop captures the
     * current socket object, so a later reconnect does not redirect it.
     */
    private fun startReceiveLoop(credentials: SipCredentials) {
        listenerJob?.cancel()
        listenerJob = scope.launch {
            when (activeTransport) {
                SipTransport.UDP -> {
                    // One 8192-byte buffer is reused for every datagram; DatagramSocket truncates
                    // a longer datagram to the buffer size.
                    val localBuffer = ByteArray(8192)
                    val socket = udpSocket ?: return@launch
                    while (isActive && !socket.isClosed) {
                        val packet = DatagramPacket(localBuffer, localBuffer.size)
                        // Receive errors are swallowed; the loop ends once the socket is closed or
                        // the job is cancelled.
                        val success = runCatching { socket.receive(packet) }.isSuccess
                        if (success && packet.length > 0) {
                            val raw = String(packet.data, 0, packet.length, Charsets.UTF_8)
                            if (raw.trim().isNotEmpty()) {
                                handleRawSipPayload(
                                    raw = raw,
                                    credentials = credentials
                                )
                            }
                        }
                    }
                }

                else -> {
                    // TCP and TLS deliver a byte stream, so messages are framed by the blank line
                    // after the headers plus the Content-Length.
                    val socket = streamSocket ?: return@launch
                    val input = BufferedInputStream(socket.getInputStream())
                    val readBuf = ByteArray(4096)
                    val streamBuffer = ByteArrayOutputStream()

                    readLoop@ while (isActive && !socket.isClosed) {
                        // A read error is treated the same as end of stream.
                        val read = runCatching { input.read(readBuf) }.getOrDefault(-1)
                        if (read <= 0) break
                        streamBuffer.write(readBuf, 0, read)
                        // Working copy of all unconsumed bytes; each pass of the inner loop
                        // dispatches complete messages from its front.
                        var bytes = streamBuffer.toByteArray()

                        // Dispatch every complete message in the buffer; keep the incomplete tail.
                        while (bytes.isNotEmpty()) {
                            // Skip CR/LF keepalives between messages.
                            var startIdx = 0
                            // CR and LF bytes between messages are keepalives, not part of any
                            // message.
                            while (startIdx < bytes.size &&
                                (bytes[startIdx] == '\r'.code.toByte() || bytes[startIdx] == '\n'.code.toByte())
                            ) {
                                startIdx++
                            }
                            if (startIdx > 0) {
                                bytes = bytes.copyOfRange(startIdx, bytes.size)
                            }
                            if (bytes.isEmpty()) break

                            // No blank line yet means the headers are still arriving, so the bytes
                            // are kept and more are read.
                            val split = findSipHeaderEnd(bytes) ?: break

                            val headerEnd = split.first
                            val separatorLength = split.second
                            val headerText = String(bytes, 0, headerEnd, Charsets.UTF_8)
                            val contentLength = extractContentLength(headerText)
                            // Example: headers ending at byte 200, a 4-byte CRLFCRLF and
                            // Content-Length 150 give a 354-byte message. The sum is a Long so a
                            // huge Content-Length cannot wrap to a small Int.
                            val fullLength = headerEnd.toLong() + separatorLength + contentLength
                            if (fullLength > Int.MAX_VALUE) {
                                // A message this large cannot be framed; the stream cannot be resynchronised.
                                diagnosticLogger.log(DiagnosticCategory.ERROR, "SIP ${activeTransport.name} message length out of range")
                                runCatching { socket.close() }
                                break@readLoop
                            }
                            val full = fullLength.toInt()
                            // The body is not complete yet; wait for more bytes.
                            if (bytes.size < full) break

                            val message = String(bytes, 0, full, Charsets.UTF_8)
                            // The remainder may already hold the next message, which the inner
                            // loop handles next.
                            bytes = bytes.copyOfRange(full, bytes.size)
                            handleRawSipPayload(
                                raw = message,
                                credentials = credentials
                            )
                        }

                        // The stream buffer is rebuilt to hold only the unconsumed tail for the
                        // next read.
                        streamBuffer.reset()
                        if (bytes.isNotEmpty()) {
                            streamBuffer.write(bytes)
                        }
                    }
                }
            }

            // The socket dropped while registered: report it and fall back to the keepalive loop.
            if (isActive && _registrationState.value is SipRegistrationState.Registered) {
                // The surrounding check is skipped when the job was cancelled by a reconnect or
                // disconnect, since isActive is then false. An unexpected close while registered
                // moves to Error and lets the keepalive loop reconnect.
                _registrationState.value = SipRegistrationState.Error("SIP socket closed; standby reconnecting...")
                diagnosticLogger.log(DiagnosticCategory.ERROR, "SIP ${activeTransport.name} socket closed unexpectedly")
                startKeepaliveLoop()
            }
        }
    }


    /**
     * Finds the first empty line and returns its start index and separator length: 4 for CRLFCRLF,
     * 2 for a bare LFLF. Example: 'A\r\n\r\nB' gives (1, 4). Null means the header end has not
     * arrived.
     */
    private fun findSipHeaderEnd(bytes: ByteArray): Pair<Int, Int>? {
        for (i in 0 until bytes.size - 1) {
            if (i + 3 < bytes.size &&
                bytes[i] == '\r'.code.toByte() &&
                bytes[i + 1] == '\n'.code.toByte() &&
                bytes[i + 2] == '\r'.code.toByte() &&
                bytes[i + 3] == '\n'.code.toByte()
            ) {
                return Pair(i, 4)
            }
            if (bytes[i] == '\n'.code.toByte() && bytes[i + 1] == '\n'.code.toByte()) {
                return Pair(i, 2)
            }
        }
        return null
    }

    /**
     * Reads Content-Length, or its compact form 'l', at the start of any header line, ignoring
     * case: 'l: 120' gives 120. A missing header or a number too large for Int gives 0, so the
     * message is framed with an empty body.
     */
    private fun extractContentLength(headerText: String): Int {
        val match = Regex(
            "^(?:Content-Length|l)\\s*:\\s*(\\d+)",
            setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
        ).find(headerText)
        return match?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }

    /**
     * Restarts the registration keep-alive loop: waits until the next refresh is due, then either
     * pings the live transport and re-sends REGISTER, or reconnects with freshly decrypted credentials.
     */
    @Synchronized
    private fun startKeepaliveLoop() {
        // Cancel the previous loop so only one runs. Registration and the receive loop's 2xx can
        // restart it at the same moment; unsynchronized, one loop was left running uncancelled.
        keepaliveJob?.cancel()
        // Each round sleeps first and then checks, so a freshly started loop does not send
        // anything immediately.
        keepaliveJob = scope.launch {
            while (isActive) {
                val batteryState = batteryPowerMonitor.batteryState.value
                val adaptiveIntervalSec = batteryState.effectiveHeartbeatIntervalSec
                val currentRegState = _registrationState.value
                val registeredState = currentRegState as? SipRegistrationState.Registered
                // A REGISTER sent after the last acceptance is still in flight.
                val awaitingRegResponse = registeredState != null &&
                    lastRegSentAtMs > registeredState.lastHeartbeatEpochMs
                // Sleep length. With a REGISTER pending, it is the time left of the 15-second
                // wait, rounded down and at least 1 second: sent 4 s ago gives 11 s, sent 20 s ago
                // gives 1 s. Registered and idle uses the refresh delay; not registered retries
                // every 15 seconds.
                val waitSec = if (registeredState != null) {
                    if (awaitingRegResponse) {
                        // While a REGISTER is in flight, wake when the 2xx wait runs out
                        // instead of sleeping the full refresh interval.
                        (REGISTRATION_RESPONSE_TIMEOUT_MS - (System.currentTimeMillis() - lastRegSentAtMs))
                            .coerceAtLeast(1000L) / 1000L
                    } else {
                        registrationRefreshDelaySec(adaptiveIntervalSec, registeredState.expiresSeconds)
                    }
                } else {
                    15L
                }
                delay(waitSec.coerceAtLeast(1L) * 1000L)

                // Credentials are decrypted on every wake, so vault edits apply to the next
                // refresh; unusable credentials skip the round.
                val creds = runCatching { vault.decryptForSession() }.getOrNull()
                if (creds == null || !creds.isValidForRegistration()) continue

                registrationMutex.withLock {
                    val regState = _registrationState.value
                    val stalledRegistered = regState as? SipRegistrationState.Registered
                    // State is read again under the lock because registration may have changed
                    // during the sleep.
                    val awaitingRegResponse = stalledRegistered != null &&
                        lastRegSentAtMs > stalledRegistered.lastHeartbeatEpochMs
                    val transportOk = isTransportLiveAndRegistered()
                    // A refresh happens only when the binding is live and nothing is pending.
                    // Every other case, including a REGISTER still unanswered when the loop wakes,
                    // takes the reconnect branch.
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
                        // restartKeepalive is false because startKeepaliveLoop would cancel
                        // keepaliveJob, which is this coroutine. The 2xx handler restarts the loop
                        // once the new registration is accepted.
                        registerWithCredentials(creds, false)
                    }
                }
            }
        }
    }

    /**
     * Restarted after every successful socket open. It returns without a loop when the setting is
     * off, and a running loop stops at its next check once the setting is turned off.
     */
    internal fun startOptionsKeepAliveLoop() {
        optionsPingJob?.cancel()
        val userEnabled = currentSettings.sipOptionsKeepAliveEnabled
        if (!userEnabled) {
            diagnosticLogger.updateMetrics { metrics -> metrics.copy(lastOptionsStatus = "Disabled in Settings") }
            return
        }

        val batteryState = batteryPowerMonitor.batteryState.value
        val adaptiveIntervalSec = batteryState.effectiveHeartbeatIntervalSec
        diagnosticLogger.log(
            DiagnosticCategory.NETWORK,
            "SIP OPTIONS keep-alive loop started",
            "interval=${adaptiveIntervalSec}s (adaptive=${currentSettings.adaptiveHeartbeatEnabled})"
        )

        optionsPingJob = scope.launch {
            while (isActive && currentSettings.sipOptionsKeepAliveEnabled) {
                val batteryStateInner = batteryPowerMonitor.batteryState.value
                val adaptiveIntervalSecInner = batteryStateInner.effectiveHeartbeatIntervalSec
                // The interval is read again and clamped to 5..240 seconds each round: 300 becomes
                // 240, and 2 becomes 5.
                val coercedIntervalSec = adaptiveIntervalSecInner.coerceIn(5, 240)
                delay(coercedIntervalSec * 1000L)

                // Only checks that a socket object exists. Sending on a closed socket makes
                // sendRawSip return false, which clears the pending OPTIONS.
                val transportAlive = udpSocket != null || streamSocket != null
                if (!transportAlive) continue

                // Prefers the live call's credentials so the ping uses the dialog's account.
                val creds = activeCallCredentials
                    ?: runCatching { vault.decryptForSession() }.getOrNull()

                if (creds != null && creds.isValidForRegistration()) {
                    runCatching { sendRawSip(RFC_CRLF, false) }

                    sendOptionsPingPacket(creds)
                }
            }
        }
    }

    /**
     * Manual ping: it reconnects first when no socket exists, then reports whether the ping was
     * handed to the socket. A ping is refused while an earlier one is still pending.
     */
    fun sendOptionsPingNow() {
        scope.launch {
            val creds = activeCallCredentials ?: runCatching { vault.decryptForSession() }.getOrNull()
            if (creds == null || !creds.isValidForRegistration()) {
                _callEvents.tryEmit("Configure PBX SIP credentials first.")
                return@launch
            }

            if (udpSocket == null && streamSocket == null) {
                val connected = registerWithCredentials(creds)
                if (!connected) {
                    _callEvents.tryEmit("SIP socket offline; unable to send OPTIONS ping.")
                    return@launch
                }
            }

            val sent = sendOptionsPingPacket(creds)
            if (sent) {
                _callEvents.tryEmit("SIP OPTIONS keep-alive ping sent; waiting for PBX response.")
            } else {
                _callEvents.tryEmit("SIP OPTIONS ping not sent; check the current status for details.")
            }
        }
    }

    private suspend fun handleRawSipPayload(raw: String, credentials: SipCredentials) {
        // Payloads the parser rejects are dropped without logging.
        val msg = SipMessageParser.parse(raw) ?: return

        val firstLine = raw.lineSequence().firstOrNull()?.trim().orEmpty()
        val cseq = msg.cseq
        // lastSipStatus records the first line and the CSeq of every parsed inbound message.
        diagnosticLogger.updateMetrics {
            it.copy(lastSipStatus = "$firstLine (CSeq: $cseq)")
        }
        diagnosticLogger.log(
            category = DiagnosticCategory.SIP,
            title = "RX: $firstLine",
            detail = "Call-ID=${msg.callId.take(12)} CSeq=$cseq Contact=${msg.contact} RR=${msg.recordRouteHeaders.size}",
        )

        // Track the public address the PBX reports in the Via received/rport parameters.
        val viaNat = SipMessageParser.parseViaNatReflection(msg)
        // Via received/rport show the public address and port the PBX saw. Later Contacts, ACKs,
        // responses and SDP fallbacks prefer them over the local address.
        if (viaNat != null) {
            var changed = false
            // The two parts update independently: a blank received keeps the old IP, while a new
            // rport still replaces the port.
            if (!viaNat.received.isNullOrBlank() && viaNat.received != natMappedIp) {
                natMappedIp = viaNat.received
                changed = true
            }
            if (viaNat.rport != null && viaNat.rport != natMappedPort) {
                natMappedPort = viaNat.rport
                changed = true
            }
            if (changed) {
                val mappedAddress = "${natMappedIp ?: localIp}:${natMappedPort ?: localPort}"
                diagnosticLogger.updateMetrics {
                    it.copy(natMappedSipEndpoint = mappedAddress)
                }
                diagnosticLogger.log(DiagnosticCategory.NETWORK, "NAT SIP Via reflection", mappedAddress)
            }
        }

        // Both paths run on the receive loop's coroutine, so a handler that suspends, for example
        // on callMutex in finalizeCall, delays reading the next message.
        if (msg.isRequest) {
            handleIncomingSipRequest(msg, credentials)
        } else {
            handleIncomingSipResponse(msg, credentials)
        }
    }

    /**
     * Responses are routed by the method in CSeq, and each branch then matches its transaction by
     * Call-ID and CSeq number. Example: 'CSeq: 102 INVITE' gives method INVITE and number 102.
     */
    private suspend fun handleIncomingSipResponse(msg: ParsedSipMessage, credentials: SipCredentials) {
        val code = msg.statusCode ?: return
        val cseqMethod = msg.cseq.substringAfter(" ").trim().uppercase(Locale.US)
        val cseqNumber = msg.cseq.substringBefore(" ").trim().toIntOrNull()

        when (cseqMethod) {
            "REGISTER" -> {
                // A challenge is answered with a REGISTER carrying a digest over 'sip:<domain>';
                // the header name depends on whether a proxy issued the challenge.
                if (code == 401 || code == 407) {
                    val challenge = SipMessageParser.parseDigestChallenge(msg) ?: run {
                        diagnosticLogger.log(DiagnosticCategory.ERROR, "REGISTER $code unparseable challenge")
                        return
                    }
                    val authValue = SipMessageParser.buildDigestHeaderValue(
                        username = credentials.effectiveAuthId(),
                        password = credentials.sipPassword,
                        method = "REGISTER",
                        uri = "sip:${credentials.sipDomain}",
                        challenge = challenge
                    )
                    val authHeaderName = if (challenge.isProxy) "Proxy-Authorization" else "Authorization"
                    sendRegisterPacket(credentials, authHeaderName, authValue)
                } else if (code in 200..299) {
                    val expirySeconds = parseRegistrationExpirySeconds(
                        msg.header("Expires"),
                        msg.contact
                    )
                    // An expiry of 0 means the registrar removed the binding, so it is reported as
                    // an error, not as a registration.
                    if (expirySeconds > 0) {
                        // Round trip from the last REGISTER sent to this 2xx, at least 1 ms; it
                        // seeds the audio engine's latency estimate. Example: sent at t and
                        // received at t+120 ms gives 120.
                        val rtt = (System.currentTimeMillis() - lastRegSentAtMs).coerceAtLeast(1L)
                        rtpAudioEngine.updateNetworkLatencyEstimate(rtt.toInt())

                        val regUri = credentials.sipUri()
                        _registrationState.value = SipRegistrationState.Registered(
                            regUri, activeTransport, expirySeconds, System.currentTimeMillis(), rtt
                        )
                        onRegistrationStateChangedForWidget?.invoke()

                        // Mark the session authenticated and start the standby service if background reconnect is on (Pro only).
                        scope.launch {
                            // Persisting the flag suspends, so it runs in its own coroutine.
                            // Standby is force-refreshed on every accepted REGISTER for Pro users
                            // with background reconnect.
                            appSettingsPreferences.setSessionAuthenticated(true)
                            if (credentials.autoReconnectBackground && entitlementManager.isPro.value) {
                                startBackgroundStandbyService(forceRefresh = true)
                            }
                        }

                        // Starts voicemail monitoring; it returns early while already subscribed
                        // or while a SUBSCRIBE is pending, so periodic refreshes do not
                        // resubscribe.
                        startMessageSummarySubscription(credentials)
                        // Restarted so the next wake is computed from the new expiry;
                        // @Synchronized on startKeepaliveLoop keeps concurrent restarts down to
                        // one loop.
                        startKeepaliveLoop()
                    } else {
                        _registrationState.value = SipRegistrationState.Error(
                            "PBX accepted REGISTER without an active registration expiry."
                        )
                    }
                } else if (code >= 400) {
                    // A final rejection leaves an Error state. The restarted keepalive loop sees
                    // no Registered state and retries every 15 seconds.
                    _registrationState.value = SipRegistrationState.Error("SIP Registration rejected ($code ${msg.statusReason ?: ""})", code)
                    onRegistrationStateChangedForWidget?.invoke()
                    startKeepaliveLoop()
                }
            }

            "SUBSCRIBE" -> {
                handleMessageSummarySubscribeResponse(
                    msg = msg,
                    code = code,
                    cseqNumber = cseqNumber
                )
            }

            "OPTIONS" -> {
                val pending = pendingOptionsTransaction
                // Only the response to the tracked ping counts; a late answer to a ping that
                // already timed out is logged and dropped.
                if (pending == null || msg.callId != pending.callId || cseqNumber != pending.cseq) {
                    diagnosticLogger.log(
                        DiagnosticCategory.SIP,
                        "Ignored unmatched OPTIONS response",
                        "Call-ID=${msg.callId.take(12)} CSeq=$cseqNumber"
                    )
                    return
                }

                optionsResponseTimeoutJob?.cancel()
                pendingOptionsTransaction = null
                // RTT is measured from the tracked send time. Only a 2xx updates the latency
                // estimate, but every matched response updates the status line.
                val rttMs = (System.currentTimeMillis() - pending.sentAtEpochMs).coerceAtLeast(1L)
                if (code in 200..299 && rttMs > 0L) {
                    rtpAudioEngine.updateNetworkLatencyEstimate(rttMs.toInt())
                }

                val summary = "SIP $code ${msg.statusReason ?: ""} (${rttMs}ms)".trim()
                diagnosticLogger.updateMetrics { metrics ->
                    metrics.copy(lastOptionsStatus = summary)
                }
                diagnosticLogger.log(
                    DiagnosticCategory.SIP,
                    "OPTIONS response",
                    summary
                )
            }

            "REFER" -> {
                handleReferResponse(
                    msg = msg,
                    code = code,
                    cseqNumber = cseqNumber
                )
            }

            "BYE" -> {
                handleByeResponse(msg = msg, code = code, cseqNumber = cseqNumber)
            }

            "INVITE" -> {
                // INVITE responses are ignored when there is no call.
                val call = _activeCall.value ?: return
                // A blank Call-ID is not treated as stale and falls through to the checks below.
                if (msg.callId.isNotBlank() && msg.callId != call.callId) {
                    diagnosticLogger.log(
                        DiagnosticCategory.SIP,
                        "Ignored INVITE $code for stale Call-ID",
                        msg.callId.take(12)
                    )
                    return
                }
                // Responses to hold, unhold and handover re-INVITEs are recognised by CSeq and
                // handled apart from the initial INVITE.
                val pendingHoldReInvite = cseqNumber?.let { pendingHoldReInvites[it] }
                if (pendingHoldReInvite != null && pendingHoldReInvite.callId == call.callId) {
                    handleHoldReInviteResponse(
                        msg = msg,
                        code = code,
                        cseqNumber = cseqNumber,
                        pending = pendingHoldReInvite,
                        credentials = credentials
                    )
                    return
                }
                // A 100 keeps the call in DIALING; 180 and 183 move it to RINGING_OUTBOUND and
                // capture early-dialog data.
                if (code == 100) {
                    updateCallState(CallLifecycleState.DIALING)
                } else if (code == 180 || code == 183) {
                    if (msg.recordRouteHeaders.isNotEmpty()) {
                        // Record-Route is reversed on the caller's side so the route list starts
                        // with the hop nearest this client.
                        activeRouteSet = msg.recordRouteHeaders.reversed()
                    }
                    // The To header is stored only once it has a tag, since the tag identifies the
                    // remote side of the dialog.
                    if (msg.to.contains("tag=", ignoreCase = true)) {
                        activeDialogTo = msg.to
                    }
                    SipMessageParser.extractContactUri(msg.contact).takeIf { it.isNotBlank() }
                        ?.let { activeRemoteContact = it }
                    updateCallState(CallLifecycleState.RINGING_OUTBOUND)
                } else if (code == 401 || code == 407) {
                    // A 401/407 to the INVITE is a final response: it is ACKed on the INVITE's
                    // branch, and then the INVITE is sent again with credentials. The first two
                    // challenges are answered; a third one fails the call.
                    val dialogTo = if (msg.to.isBlank()) activeDialogTo else msg.to
                    val ackHost = natMappedIp ?: localIp
                    val ackPort = natMappedPort ?: localPort
                    val ack = SipMessageParser.buildAck(
                        targetUri = call.remoteUri,
                        fromHeader = activeDialogFrom,
                        toHeader = dialogTo,
                        localIp = ackHost,
                        localPort = ackPort,
                        transport = activeTransport.name,
                        callId = call.callId,
                        cseqNumber = cseqNumber ?: activeInviteCseq,
                        viaBranch = activeInviteBranch.takeIf { it.isNotBlank() }
                    )
                    sendRawSip(ack)

                    if (activeAuthRetries >= 2) {
                        finalizeCall(CallStatus.FAILED, "SIP Authentication rejected ($code)")
                        return
                    }
                    activeAuthRetries++
                    val challenge = SipMessageParser.parseDigestChallenge(msg) ?: return
                    val authValue = SipMessageParser.buildDigestHeaderValue(
                        username = credentials.effectiveAuthId(),
                        password = credentials.sipPassword,
                        method = "INVITE",
                        uri = call.remoteUri,
                        challenge = challenge
                    )
                    val authHeaderName = if (challenge.isProxy) "Proxy-Authorization" else "Authorization"
                    // sendInvitePacket takes a new CSeq and branch but keeps the Call-ID and the
                    // From tag, so the retry belongs to the same call.
                    sendInvitePacket(credentials, call.remoteUri, authHeaderName, authValue)
                } else if (code in 200..299) {
                    if (msg.to.isNotBlank()) activeDialogTo = msg.to
                    val contactUri = SipMessageParser.extractContactUri(msg.contact).ifBlank {
                        activeRemoteContact.ifBlank { call.remoteUri }
                    }
                    // The Contact of the 2xx becomes the target for the ACK and for later
                    // in-dialog requests; an empty Contact keeps the earlier value or the remote
                    // URI.
                    activeRemoteContact = contactUri
                    if (msg.recordRouteHeaders.isNotEmpty()) {
                        activeRouteSet = msg.recordRouteHeaders.reversed()
                    }

                    val ackHost = natMappedIp ?: localIp
                    val ackPort = natMappedPort ?: localPort
                    // The ACK to a 2xx is a new transaction sent to the remote Contact through the
                    // route set, without reusing the INVITE branch.
                    val ack = SipMessageParser.buildAck(
                        targetUri = activeRemoteContact,
                        fromHeader = activeDialogFrom,
                        toHeader = activeDialogTo,
                        localIp = ackHost,
                        localPort = ackPort,
                        transport = activeTransport.name,
                        callId = call.callId,
                        cseqNumber = cseqNumber ?: activeInviteCseq,
                        routeSet = activeRouteSet,
                        contactHeader = "<sip:${credentials.sipUsername}@$ackHost:$ackPort;transport=${activeTransport.name.lowercase(Locale.US)}>"
                    )
                    diagnosticLogger.log(
                        DiagnosticCategory.SIP,
                        "Dispatching 2xx ACK",
                        "target=$activeRemoteContact routes=${activeRouteSet.size}"
                    )
                    sendRawSip(ack)

                    // A retransmitted 2xx is ACKed again above but does not restart media or reset
                    // the call timer.
                    if (activeCallMediaStarted) {
                        diagnosticLogger.log(
                            DiagnosticCategory.SIP,
                            "200 OK retransmission ACKed (call timer & RTP preserved)",
                            "Call-ID=${call.callId.take(12)}"
                        )
                        return
                    }
                    // Set before the media work so a retransmission arriving meanwhile only gets
                    // its ACK.
                    activeCallMediaStarted = true

                    val mediaTarget = SipMessageParser.parseSdpMediaTarget(
                        msg.body,
                        effectiveCodecList()
                    )
                    diagnosticLogger.updateMetrics { metrics ->
                        sdpTargetCopy(mediaTarget, metrics)
                    }
                    // Codec order: the one chosen in the SDP answer, else the first preferred
                    // codec, else PCMU. The payload type follows the answer or the codec's static
                    // type, and telephone-event defaults to 101.
                    val negotiatedCodec = mediaTarget?.negotiatedCodec
                        ?: effectiveCodecList().firstOrNull()
                        ?: AudioCodec.PCMU
                    val audioPt = mediaTarget?.negotiatedPayloadType ?: negotiatedCodec.payloadType
                    val dtmfPt = mediaTarget?.telephoneEventPt ?: 101
                    val codecLabel = mediaTarget?.negotiatedCodecLabel
                        ?: formatCodecLabel(negotiatedCodec)

                    // SRTP is used only when both the local and the remote SDES crypto attributes are present.
                    val sdpCrypto = mediaTarget?.remoteSdesCrypto
                    val activeCrypto = activeLocalSdesCrypto
                    // SrtpTransform requires a 16-byte key and a 14-byte salt. A malformed remote
                    // key throws, and runCatching turns that into plain RTP.
                    val srtpContext = if (activeCrypto != null && sdpCrypto != null) {
                        runCatching {
                            SrtpSessionContext(
                                sendTransform = SrtpTransform(activeCrypto.masterKey, activeCrypto.masterSalt),
                                receiveTransform = SrtpTransform(sdpCrypto.masterKey, sdpCrypto.masterSalt)
                            )
                        }.getOrNull()
                    } else null

                    // Without a context the call is labelled RTP.
                    val srtpActive = srtpContext?.isActive == true
                    val streamLayer = if (srtpActive) "SRTP AES-128" else "RTP"

                    activeRemoteIp = mediaTarget?.remoteIp
                    activeRemoteRtpPort = mediaTarget?.remoteRtpPort ?: 0
                    activeNegotiatedCodec = negotiatedCodec
                    activeNegotiatedPt = audioPt
                    activeTelephoneEventPt = dtmfPt
                    activeSrtpContext = srtpContext

                    // Hold is cleared on the audio engine before media starts, so the first
                    // packets flow.
                    rtpAudioEngine.setOnHold(false)
                    rtpAudioEngine.startMedia(
                        remoteIp = activeRemoteIp,
                        remoteRtpPort = activeRemoteRtpPort,
                        payloadType = audioPt,
                        codec = negotiatedCodec,
                        telephoneEventPt = dtmfPt,
                        srtpContext = srtpContext
                    )
                    
                    val playbackDevices = rtpAudioEngine.getAvailableOutputDevices()
                    val recordingDevices = rtpAudioEngine.getAvailableMicDevices()
                    // Builds on the latest session, so fields changed while ringing, such as the
                    // audio route, are kept.
                    val currentSession = _activeCall.value ?: call
                    val activeSession = currentSession.copy(
                        state = CallLifecycleState.ACTIVE,
                        connectedAtEpochMs = System.currentTimeMillis(),
                        isOnHold = false,
                        availableOutputDevices = playbackDevices,
                        selectedOutputDeviceId = currentSession.selectedOutputDeviceId
                            ?: playbackDevices.firstOrNull { it.route == currentSession.audioRoute }?.id
                            ?: playbackDevices.firstOrNull()?.id,
                        availableMicDevices = recordingDevices,
                        selectedMicDeviceId = recordingDevices.firstOrNull { it.route == currentSession.audioRoute }?.id
                            ?: recordingDevices.firstOrNull()?.id,
                        bluetoothScoState = rtpAudioEngine.bluetoothScoState,
                        connectedBluetoothName = rtpAudioEngine.connectedBluetoothName,
                        hasBluetoothPermission = rtpAudioEngine.hasBluetoothPermission(),
                        codec = codecLabel,
                        negotiatedPayloadType = audioPt,
                        telephoneEventPt = dtmfPt,
                        isEncryptedMedia = srtpActive,
                        srtpCipherLabel = streamLayer
                    )
                    callStateMachine.transitionToActive(activeSession)
                    _activeCall.value = callStateMachine.current().sessionOrNull
                    
                    // Synchronize telecom active state & persistent foreground tracker
                    telecomController.setCallActive(call.callId)
                    startOrUpdateActiveCallService()
                    
                    // Answered-call vibration, when enabled on Pro
                    val isAnswerHapticEnabled = entitlementManager.isPro.value && currentSettings.vibrationAnswerEnabled
                    vibrationHapticsManager.triggerOutboundAnsweredVibration(isAnswerHapticEnabled)

                    // Auto-recording needs Pro and the global recording setting.
                    if (entitlementManager.isPro.value && currentSettings.globalCallRecordingEnabled) {
                        startRecordingForSession(activeSession)
                    }

                } else if ((code == 488 || code == 415 || code == 606) && activeLocalSdesCrypto != null && !activeSrtpFallbackAttempted) {
                    // PBX rejected the SRTP offer: ACK it, then retry the INVITE with plain RTP.
                    val ackHost = natMappedIp ?: localIp
                    // This branch handles 488, 415 or 606 only when SRTP was offered and has not
                    // been given up on this call yet.
                    val ackPort = natMappedPort ?: localPort
                    val ack = SipMessageParser.buildAck(
                        targetUri = call.remoteUri,
                        fromHeader = activeDialogFrom,
                        toHeader = if (msg.to.isBlank()) activeDialogTo else msg.to,
                        localIp = ackHost,
                        localPort = ackPort,
                        transport = activeTransport.name,
                        callId = call.callId,
                        cseqNumber = cseqNumber ?: activeInviteCseq,
                        viaBranch = activeInviteBranch.takeIf { it.isNotBlank() }
                    )
                    sendRawSip(ack)

                    // Setting the flag and clearing the local key make sendInvitePacket offer
                    // plain RTP, and the flag stops a second fallback for this call.
                    activeSrtpFallbackAttempted = true
                    activeLocalSdesCrypto = null
                    diagnosticLogger.log(
                        DiagnosticCategory.SIP,
                        "PBX rejected SRTP ($code); retrying INVITE with RTP/AVP"
                    )
                    sendInvitePacket(credentials, targetUri = call.remoteUri, authHeaderName = null, authHeaderValue = null)
                } else if (code >= 400) {
                    // Any other final error is ACKed on the INVITE's branch and then fails the
                    // call.
                    val dialogTo = if (msg.to.isBlank()) activeDialogTo else msg.to
                    val ackHost = natMappedIp ?: localIp
                    val ackPort = natMappedPort ?: localPort
                    val ack = SipMessageParser.buildAck(
                        targetUri = call.remoteUri,
                        fromHeader = activeDialogFrom,
                        toHeader = dialogTo,
                        localIp = ackHost,
                        localPort = ackPort,
                        transport = activeTransport.name,
                        callId = call.callId,
                        cseqNumber = cseqNumber ?: activeInviteCseq,
                        viaBranch = activeInviteBranch.takeIf { it.isNotBlank() }
                    )
                    sendRawSip(ack)
                    finalizeCall(CallStatus.FAILED, "SIP $code ${msg.statusReason ?: ""}")
                }
            }
        }
    }

    private fun statusSummaryCopy(statusSummary: String, snapshot: DiagnosticSnapshot): DiagnosticSnapshot {
        return snapshot.copy(lastSipStatus = statusSummary)
    }

    /**
     * Diagnostics text for the remote media target, or 'Missing SDP' when none was parsed.
     */
    private fun sdpTargetCopy(target: SdpMediaTarget?, snapshot: DiagnosticSnapshot): DiagnosticSnapshot {
        return snapshot.copy(
            lastRemoteSdpTarget = target?.let {
                "${it.remoteIp}:${it.remoteRtpPort} (${it.negotiatedCodecLabel})"
            } ?: "Missing SDP"
        )
    }

    /**
     * Handles responses to re-INVITEs tracked in pendingHoldReInvites. Final responses are ACKed,
     * and entries are removed only together with their own value, so a newer entry stored under
     * the same CSeq survives.
     */
    private fun handleHoldReInviteResponse(
        msg: ParsedSipMessage,
        code: Int,
        cseqNumber: Int,
        pending: PendingHoldReInvite,
        credentials: SipCredentials
    ) {
        when {
            // Provisional responses leave the entry in place for the final one.
            code in 100..199 -> {
                // 100 Trying / 180 Ringing - ignore during hold transition
            }
            // A challenged re-INVITE is ACKed on its own branch, then retried with credentials
            // under a new CSeq and branch; the call stays up even if the retries run out.
            code == 401 || code == 407 -> {
                // ACK challenge (RFC 3261 Compliance: re-INVITE failures must be ACKed)
                val ackPacket = SipMessageParser.buildAck(
                    targetUri = pending.targetUri,
                    fromHeader = pending.fromHeader,
                    toHeader = msg.to.takeIf { it.isNotBlank() } ?: pending.toHeader,
                    localIp = pending.localIp,
                    localPort = pending.localPort,
                    transport = pending.transport,
                    callId = pending.callId,
                    cseqNumber = cseqNumber,
                    viaBranch = pending.viaBranch,
                    routeSet = pending.routeSet
                )
                sendRawSip(ackPacket)

                // Two-argument remove deletes the entry only if it is still this object.
                pendingHoldReInvites.remove(cseqNumber, pending)
                // Two authenticated retries are allowed; a third challenge gives up without ending
                // the call.
                if (pending.authRetries >= 2) {
                    diagnosticLogger.log(
                        DiagnosticCategory.ERROR,
                        "Hold/Unhold re-INVITE auth failed",
                        "SIP $code (keeping call alive)"
                    )
                    return
                }

                val challenge = SipMessageParser.parseDigestChallenge(msg) ?: return
                // The digest URI is the request URI derived from the target and the route set,
                // which is where the retry is actually sent.
                val requestUri = SipMessageParser.resolveRequestUri(pending.targetUri, pending.routeSet)
                val authCreds = pending.credentials ?: credentials
                val authValue = SipMessageParser.buildDigestHeaderValue(
                    username = authCreds.effectiveAuthId(),
                    password = authCreds.sipPassword,
                    method = "INVITE",
                    uri = requestUri,
                    challenge = challenge
                )
                val headerName = if (challenge.isProxy) "Proxy-Authorization" else "Authorization"

                // The retry gets a new CSeq and branch and is stored under the new CSeq, because
                // responses are matched by CSeq.
                val retryCseq = nextDialogCseq()
                val retryBranch = "z9hG4bK${UUID.randomUUID().toString().replace("-", "").take(12)}"

                pending.authRetries++
                pending.cseqNumber = retryCseq
                pending.viaBranch = retryBranch
                pendingHoldReInvites[retryCseq] = pending

                // The SDP version rises by the retry count; since authRetries was already
                // incremented, a version of 500 becomes 501 on the first retry.
                val retryPacket = SipMessageParser.buildReInviteHold(
                    targetUri = pending.targetUri,
                    fromHeader = pending.fromHeader,
                    toHeader = pending.toHeader,
                    localIp = pending.localIp,
                    localPort = pending.localPort,
                    sdpIp = pending.sdpIp,
                    rtpPort = pending.rtpPort,
                    transport = pending.transport,
                    callId = pending.callId,
                    cseqNumber = retryCseq,
                    isHold = pending.isHold,
                    sipUsername = authCreds.sipUsername,
                    codecs = pending.codecs,
                    dynamicPayloadTypeOverrides = pending.dynamicPayloadTypeOverrides,
                    routeSet = pending.routeSet,
                    viaBranch = retryBranch,
                    authHeaderValue = authValue,
                    authHeaderName = headerName,
                    sessionVersion = pending.sessionVersion + pending.authRetries,
                    localSdesCrypto = pending.localSdesCrypto
                )
                sendRawSip(retryPacket)
            }
            code in 200..299 -> {
                // 200 OK: Successfully re-negotiated SDP Hold parameters!
                pendingHoldReInvites.remove(cseqNumber, pending)
                // Dialog fields are updated only while this re-INVITE's call is still the primary
                // dialog, so a call that has moved to the held slot keeps its snapshot unchanged.
                if (msg.to.isNotBlank()) {
                    if (pending.callId == activeDialogCallId) {
                        activeDialogTo = msg.to
                    }
                }
                val parsedContact = SipMessageParser.extractContactUri(msg.contact)
                if (parsedContact.isNotBlank() && pending.callId == activeDialogCallId) {
                    activeRemoteContact = parsedContact
                }
                if (msg.recordRouteHeaders.isNotEmpty() && pending.callId == activeDialogCallId) {
                    activeRouteSet = msg.recordRouteHeaders.reversed()
                }

                // Send ACK to complete RFC 3261 handshake transaction!
                val activeCreds = pending.credentials ?: credentials
                // The Contact user falls back to a fixed name when the credentials carry no
                // username.
                val ackUsername = activeCreds.sipUsername.takeIf { it.isNotBlank() } ?: "pulsesip"
                // The ACK goes to the Contact from this 2xx when present, otherwise to the
                // original target.
                val ackRequestUri = parsedContact.takeIf { it.isNotBlank() } ?: pending.targetUri
                val ackPacket = SipMessageParser.buildAck(
                    targetUri = ackRequestUri,
                    fromHeader = pending.fromHeader,
                    toHeader = msg.to.takeIf { it.isNotBlank() } ?: pending.toHeader,
                    localIp = pending.localIp,
                    localPort = pending.localPort,
                    transport = pending.transport,
                    callId = pending.callId,
                    cseqNumber = cseqNumber,
                    routeSet = activeRouteSet,
                    contactHeader = "<sip:$ackUsername@${pending.localIp}:${pending.localPort};transport=${pending.transport.lowercase(Locale.US)}>"
                )
                sendRawSip(ackPacket)

                // Parse remote RTP target and redirect RTP audio if it was a hand-over re-INVITE
                if (pending.isHandoverReInvite && pending.callId == activeDialogCallId) {
                    // Only a handover re-INVITE on the primary dialog re-targets RTP to the
                    // address in the 2xx SDP and clears the handover flag; if the SDP does not
                    // parse, the flag is still cleared.
                    SipMessageParser.parseSdpMediaTarget(msg.body, effectiveCodecList())?.let { target ->
                        activeRemoteIp = target.remoteIp
                        activeRemoteRtpPort = target.remoteRtpPort
                        rtpAudioEngine.updateRemoteTarget(target.remoteIp, target.remoteRtpPort)
                    }
                    _activeCall.value = callStateMachine.updateSession { it.copy(isHandoverInProgress = false) }
                        .sessionOrNull
                    diagnosticLogger.log(
                        category = DiagnosticCategory.NETWORK,
                        title = "Handover re-INVITE confirmed by PBX",
                        detail = "Call-ID=${pending.callId.take(12)}"
                    )
                } else {
                    diagnosticLogger.log(
                        category = DiagnosticCategory.SIP,
                        title = if (pending.isHold) "Call Hold confirmed by PBX" else "Call Unhold confirmed by PBX",
                        detail = "Call-ID=${pending.callId.take(12)} CSeq=$cseqNumber"
                    )
                }
            }
            else -> {
                // Other final responses, from 3xx up except 401 and 407, are ACKed and logged; the
                // call keeps its previous media state.
                pendingHoldReInvites.remove(cseqNumber, pending)
                // ACK error response to avoid complete drop (RFC 3261 Compliance)
                val ackPacket = SipMessageParser.buildAck(
                    targetUri = pending.targetUri,
                    fromHeader = pending.fromHeader,
                    toHeader = msg.to.takeIf { it.isNotBlank() } ?: pending.toHeader,
                    localIp = pending.localIp,
                    localPort = pending.localPort,
                    transport = pending.transport,
                    callId = pending.callId,
                    cseqNumber = cseqNumber,
                    viaBranch = pending.viaBranch,
                    routeSet = pending.routeSet
                )
                sendRawSip(ackPacket)
                diagnosticLogger.log(
                    category = DiagnosticCategory.ERROR,
                    title = "Hold/Unhold re-INVITE rejected ($code)",
                    detail = "Preserving dialog state without dropping call"
                )
            }
        }
    }

    /**
     * Matches the tracked REFER by Call-ID and CSeq, so responses to earlier attempts of the same
     * REFER are ignored.
     */
    private suspend fun handleReferResponse(
        msg: ParsedSipMessage,
        code: Int,
        cseqNumber: Int?
    ) {
        val transaction = pendingReferTransaction ?: return
        if (msg.callId != transaction.callId || cseqNumber != transaction.cseqNumber) return
        when {
            code == 401 || code == 407 -> {
                // Two authenticated retries are allowed; a third challenge fails the transfer.
                if (transaction.authRetries >= 2) {
                    finishReferFailure(transaction, "PBX authentication rejected transfer ($code).")
                    return
                }
                val challenge = SipMessageParser.parseDigestChallenge(msg)
                if (challenge == null) {
                    finishReferFailure(transaction, "PBX sent an unreadable transfer authentication challenge.")
                    return
                }
                val requestUri = SipMessageParser.resolveRequestUri(
                    targetUri = transaction.targetUri,
                    routeSet = transaction.routeSet
                )
                // The retry takes a fresh dialog CSeq, and the transaction stores it so the next
                // response is matched against it.
                transaction.authRetries++
                transaction.cseqNumber = nextDialogCseq()
                transaction.authHeaderName = if (challenge.isProxy) "Proxy-Authorization" else "Authorization"
                transaction.authHeaderValue = SipMessageParser.buildDigestHeaderValue(
                    username = transaction.credentials.effectiveAuthId(),
                    password = transaction.credentials.sipPassword,
                    method = "REFER",
                    uri = requestUri,
                    challenge = challenge
                )
                val retryPacket = buildReferPacket(transaction)
                sendRawSip(retryPacket)
                updateTransferStatus(transaction.callId, "Authenticating transfer with PBX...")
            }

            // A 2xx only means the PBX took the request; the outcome arrives in a NOTIFY handled
            // by handleReferNotify.
            code in 200..299 -> {
                updateTransferStatus(transaction.callId, "PBX accepted transfer; waiting for the destination result...")
            }

            // Any final 3xx or higher fails the transfer; provisional responses match no branch
            // and are ignored.
            code >= 300 -> {
                finishReferFailure(transaction, "Transfer rejected by PBX ($code ${msg.statusReason.orEmpty()}).")
            }
        }
    }

    // Handles NOTIFYs of the refer event package, whose sipfrag body reports the transfer progress.
    private fun handleReferNotify(msg: ParsedSipMessage) {
        // Only NOTIFYs whose Event is 'refer' and whose Call-ID is the pending REFER's are used.
        // The status line in the sipfrag body drives the result; for example, 'SIP/2.0 180
        // Ringing' gives 180.
        if (!msg.header("Event").orEmpty().substringBefore(";").trim().equals("refer", ignoreCase = true)) return
        val transaction = pendingReferTransaction ?: return
        if (msg.callId != transaction.callId) return
        val status = SipMessageParser.parseSipFragStatusCode(msg.body) ?: return
        when (status) {
            in 100..199 -> updateTransferStatus(transaction.callId, "Transfer is ringing at the destination...")
            in 200..299 -> {
                // Success clears the timeout and the pending transaction before the follow-up work
                // is launched.
                referTimeoutJob?.cancel()
                referTimeoutJob = null
                pendingReferTransaction = null
                // The held slot and the session are read before launching, so referNotifyFlow
                // receives the values as they were when the NOTIFY arrived.
                val heldSlot = secondaryHeldSlot
                val currentSession = _activeCall.value
                scope.launch {
                    referNotifyFlow(transaction, currentSession, heldSlot)
                }
                _callEvents.tryEmit("Transferred to ${transaction.destination}.")
            }

            else -> finishReferFailure(transaction, "Transfer failed at the destination (SIP $status).")
        }
    }

    /**
     * Identity check: a failure reported for a transaction that is no longer the pending one, such
     * as a timer for a replaced REFER, does nothing.
     */
    internal fun finishReferFailure(transaction: PendingReferTransaction, message: String) {
        if (pendingReferTransaction !== transaction) return
        pendingReferTransaction = null
        referTimeoutJob?.cancel()
        referTimeoutJob = null
        updateTransferStatus(transaction.callId, message)
        _callEvents.tryEmit(message)
    }

    /**
     * The status is written only while the call is still the foreground one.
     */
    internal fun updateTransferStatus(callId: String, status: String) {
        if (_activeCall.value?.callId != callId) return
        _activeCall.value = callStateMachine.updateSession { 
            it.copy(transferStatus = status)
        }.sessionOrNull
    }

    /**
     * Rebuilt for every send from the transaction fields, so retries pick up the current CSeq and
     * auth header.
     */
    internal fun buildReferPacket(transaction: PendingReferTransaction): String {
        return SipMessageParser.buildRefer(
            targetUri = transaction.targetUri,
            referToUri = transaction.referToUri,
            fromHeader = transaction.fromHeader,
            toHeaderWithTag = transaction.toHeader,
            referredByUri = transaction.referredByUri,
            localIp = transaction.localIp,
            localPort = transaction.localPort,
            transport = transaction.transport,
            callId = transaction.callId,
            cseqNumber = transaction.cseqNumber,
            routeSet = transaction.routeSet,
            credentialsHeaderName = transaction.authHeaderName,
            credentials = transaction.authHeaderValue
        )
    }

    /** Answers an incoming SIP request according to its method. */
    private suspend fun handleIncomingSipRequest(msg: ParsedSipMessage, credentials: SipCredentials) {
        // Dispatches by request method; methods not listed get no response at all.
        when (msg.method) {
            "INVITE" -> {
                // Caller identity from P-Asserted-Identity, falling back to From
                val pai = SipMessageParser.parseCallerIdentityWithPai(msg)

                // Under DND the INVITE is answered 486, a missed-call notification is posted, and
                // the call is logged as DECLINED with direction MISSED; no session is created.
                if (isEffectiveDndForTier) {
                    val dndResponse = SipMessageParser.buildResponse(
                        request = msg,
                        statusCode = 486,
                        reason = "Busy Here",
                        localIp = natMappedIp ?: localIp,
                        localPort = natMappedPort ?: localPort,
                        username = credentials.sipUsername,
                        transportType = activeTransport.name
                    )
                    sendRawSip(dndResponse)

                    diagnosticLogger.log(DiagnosticCategory.SIP, "Incoming call blocked by DND Mode", "${pai.callerName ?: pai.callerNumber} (${pai.uri})")

                    // Post missed call alert
                    runCatching {
                        PulseNotificationHelper.postMissedCallNotification(
                            context = context,
                            callerName = pai.callerName ?: pai.callerNumber,
                            callerNumber = pai.callerNumber,
                            remoteUri = pai.uri,
                            isPro = entitlementManager.isPro.value
                        )
                    }

                    // The log write runs on the IO scope so the receive loop is not held up; a
                    // blank Call-ID gets a random one.
                    scope.launch {
                        callLogsRepository.recordLocalCall(
                            callId = msg.callId.ifBlank { UUID.randomUUID().toString() },
                            remoteUri = pai.uri,
                            remoteDisplayName = pai.callerName ?: pai.callerNumber,
                            direction = CallDirection.MISSED,
                            status = CallStatus.DECLINED,
                            startedAtEpochMs = System.currentTimeMillis(),
                            durationSeconds = 0,
                            codec = effectiveCodecList().firstOrNull()?.sdpName ?: "PCMU",
                            sipDomain = credentials.sipDomain,
                            paiCnam = pai.callerName ?: "",
                            paiHeaderRaw = pai.rawPaiHeader ?: ""
                        )
                    }
                    return
                }

                // Re-INVITE on the current dialog: update the media target and answer with our SDP
                val activeSession = _activeCall.value
                // A re-INVITE on the live dialog re-targets remote media when its SDP parses. The
                // 200 offers only the negotiated codec and keeps the call's current hold state.
                if (activeSession != null && activeSession.callId == msg.callId) {
                    val sharedActiveRemoteSdp = SipMessageParser.parseSdpMediaTarget(msg.body, effectiveCodecList())
                    if (sharedActiveRemoteSdp != null) {
                        activeRemoteIp = sharedActiveRemoteSdp.remoteIp
                        activeRemoteRtpPort = sharedActiveRemoteSdp.remoteRtpPort
                        rtpAudioEngine.updateRemoteTarget(sharedActiveRemoteSdp.remoteIp, sharedActiveRemoteSdp.remoteRtpPort)
                    }
                    val preparedPort = rtpAudioEngine.preparePort()
                    val sdp = SipMessageParser.buildSdp(
                        localIp = natMappedIp ?: localIp,
                        rtpPort = preparedPort,
                        isHold = activeSession.isOnHold,
                        codecs = listOf(activeNegotiatedCodec),
                        dynamicPayloadTypeOverrides = mapOf(activeNegotiatedCodec to activeNegotiatedPt),
                        localSdesCrypto = activeLocalSdesCrypto
                    )
                    val response200 = SipMessageParser.buildResponse(
                        request = msg,
                        statusCode = 200,
                        reason = "OK",
                        localIp = natMappedIp ?: localIp,
                        localPort = natMappedPort ?: localPort,
                        username = credentials.sipUsername,
                        transportType = activeTransport.name,
                        body = sdp
                    )
                    sendRawSip(response200)
                    return
                }

                // Re-INVITE on the held secondary dialog: keep it on hold
                val heldSecondary = secondaryHeldSlot
                // A re-INVITE on the held leg only updates that slot's stored media target; it is
                // answered with a hold SDP using the leg's own codec and crypto.
                if (heldSecondary != null && heldSecondary.session.callId == msg.callId) {
                    val heldRemoteSdp = SipMessageParser.parseSdpMediaTarget(msg.body, effectiveCodecList())
                    if (heldRemoteSdp != null) {
                        heldSecondary.remoteIp = heldRemoteSdp.remoteIp
                        heldSecondary.remoteRtpPort = heldRemoteSdp.remoteRtpPort
                    }
                    val preparedPort = rtpAudioEngine.preparePort()
                    val sdp = SipMessageParser.buildSdp(
                        localIp = natMappedIp ?: localIp,
                        rtpPort = preparedPort,
                        isHold = true,
                        codecs = listOf(heldSecondary.negotiatedCodec),
                        dynamicPayloadTypeOverrides = mapOf(heldSecondary.negotiatedCodec to heldSecondary.negotiatedPayloadType),
                        localSdesCrypto = heldSecondary.localSdesCrypto
                    )
                    val response200 = SipMessageParser.buildResponse(
                        request = msg,
                        statusCode = 200,
                        reason = "OK",
                        localIp = natMappedIp ?: localIp,
                        localPort = natMappedPort ?: localPort,
                        username = credentials.sipUsername,
                        transportType = activeTransport.name,
                        body = sdp
                    )
                    sendRawSip(response200)
                    return
                }

                // When another call already exists, the new INVITE is either offered as call
                // waiting or refused.
                if (!callStateMachine.canInitiateNewCall()) {
                    // Call Waiting is offered only while a single call is active or on hold
                    val canOfferCallWaiting = activeSession != null &&
                        (activeSession.state == CallLifecycleState.ACTIVE || activeSession.state == CallLifecycleState.ON_HOLD) &&
                        secondaryHeldSlot == null && waitingSlot == null
                    // Call waiting needs a connected primary call and an empty held slot and
                    // waiting slot, so the waiting slot is taken only when no other secondary leg
                    // exists.
                    if (canOfferCallWaiting && activeSession != null) {
                        val sessionId = msg.callId.ifBlank { UUID.randomUUID().toString() }
                        val advertisedIp = natMappedIp ?: localIp
                        val advertisedPort = natMappedPort ?: localPort
                        // A fresh 12-character local tag for this leg; the 180 and the later 200
                        // both carry it in the To header.
                        val localTag = UUID.randomUUID().toString().replace("-", "").take(12)
                        val waitingFrom = SipMessageParser.ensureTag(msg.to, localTag)
                        val trying = SipMessageParser.buildResponse(
                            request = msg, statusCode = 100, reason = "Trying",
                            localIp = advertisedIp, localPort = advertisedPort,
                            username = credentials.sipUsername, transportType = activeTransport.name
                        )
                        val ringing = SipMessageParser.buildResponse(
                            request = msg, statusCode = 180, reason = "Ringing",
                            localIp = advertisedIp, localPort = advertisedPort,
                            username = credentials.sipUsername, transportType = activeTransport.name,
                            toHeaderOverride = waitingFrom
                        )
                        // 100 then 180 are sent before the slot is stored.
                        sendRawSip(trying); sendRawSip(ringing)
                        val waitingSession = ActiveCallSession(
                            sessionId,
                            pai.uri,
                            pai.callerName ?: pai.callerNumber,
                            pai.callerNumber,
                            pai.callerName,
                            pai.rawPaiHeader,
                            CallDirection.INBOUND,
                            CallLifecycleState.INCOMING_RINGING,
                            isSpeakerOn = activeSession.isSpeakerOn,
                            audioRoute = activeSession.audioRoute
                        )
                        // The slot keeps the INVITE for the later 200 or 603, our tagged To header
                        // as the local side, the caller's From as the remote side, and the route
                        // set as received.
                        waitingSlot = SipDialogSlot(
                            waitingSession, msg, waitingFrom, msg.from,
                            routeSet = msg.recordRouteHeaders,
                            remoteContact = SipMessageParser.extractContactUri(msg.contact).ifBlank { SipMessageParser.extractContactUri(msg.from).ifBlank { msg.from } },
                            credentials = credentials
                        )
                        // Removing the id lets finalizeCall handle this call later even if an
                        // earlier call with the same id was already finalized.
                        finalizedCallIds.remove(sessionId)
                        _activeCall.value = callStateMachine.updateSession {
                            it.withWaitingCall(sessionId, pai)
                        }.sessionOrNull

                        rtpAudioEngine.playCallWaitingTone()
                        telecomController.reportIncomingCall(sessionId, waitingSession.remoteDisplayName, pai.uri)
                        // A 35-second timer dismisses the waiting call as missed if it is still
                        // the waiting one by then.
                        scheduleWaitingRingTimeout(sessionId)
                        diagnosticLogger.log(
                            DiagnosticCategory.SIP, "Call Waiting presented",
                            "${waitingSession.remoteDisplayName} (Call-ID=${sessionId.take(12)})"
                        )
                        return
                    }

                    // No room for another call: reject with 486 Busy Here and log it as missed
                    val busy = SipMessageParser.buildResponse(
                        request = msg, statusCode = 486, reason = "Busy Here",
                        localIp = natMappedIp ?: localIp, localPort = natMappedPort ?: localPort,
                        username = credentials.sipUsername, transportType = activeTransport.name
                    )
                    // Refused INVITEs are answered 486, notified as missed and logged as MISSED.
                    sendRawSip(busy)
                    runCatching {
                        PulseNotificationHelper.postMissedCallNotification(
                            context = context,
                            callerName = pai.callerName ?: pai.callerNumber,
                            callerNumber = pai.callerNumber,
                            remoteUri = pai.uri,
                            isPro = entitlementManager.isPro.value
                        )
                    }
                    scope.launch {
                        callLogsRepository.recordLocalCall(
                            callId = msg.callId.ifBlank { UUID.randomUUID().toString() },
                            remoteUri = pai.uri,
                            remoteDisplayName = pai.callerName ?: pai.callerNumber,
                            direction = CallDirection.MISSED,
                            status = CallStatus.MISSED,
                            startedAtEpochMs = System.currentTimeMillis(),
                            durationSeconds = 0,
                            codec = effectiveCodecList().firstOrNull()?.sdpName ?: "PCMU",
                            sipDomain = credentials.sipDomain,
                            paiCnam = pai.callerName ?: "",
                            paiHeaderRaw = pai.rawPaiHeader ?: ""
                        )
                    }
                    return
                }

                // New incoming call: record the dialog state from the INVITE
                currentInviteRequest = msg
                // For an incoming call, the local side is the INVITE's To with a new tag and the
                // remote side is its From; the INVITE is kept for the later 200 or 603.
                activeDialogCallId = msg.callId
                activeCallCredentials = credentials
                activeDialogFrom = SipMessageParser.ensureTag(msg.to, UUID.randomUUID().toString().replace("-", "").take(12))
                activeDialogTo = msg.from
                activeRouteSet = msg.recordRouteHeaders
                // Remote target: the INVITE's Contact, else the URI inside From, else the raw From
                // header.
                activeRemoteContact = SipMessageParser.extractContactUri(msg.contact).ifBlank { SipMessageParser.extractContactUri(msg.from).ifBlank { msg.from } }
                // Per-call media, SRTP and transfer state is reset so nothing from a previous call
                // carries into this one.
                activeCallMediaStarted = false
                activeLocalSdesCrypto = null
                activeSrtpContext = null
                activeSrtpFallbackAttempted = false
                activeIsConsultativeForTransfer = false

                val advertisedIp = natMappedIp ?: localIp
                val advertisedPort = natMappedPort ?: localPort
                val routeTrying = SipMessageParser.buildResponse(msg, 100, "Trying", advertisedIp, advertisedPort, credentials.sipUsername, activeTransport.name)
                // The 180 carries the local tag in To, which creates the early dialog; the 100
                // keeps the request's To unchanged.
                val routeRinging = SipMessageParser.buildResponse(msg, 180, "Ringing", advertisedIp, advertisedPort, credentials.sipUsername, activeTransport.name, toHeaderOverride = activeDialogFrom)
                sendRawSip(routeTrying)
                sendRawSip(routeRinging)

                val remoteSdp = SipMessageParser.parseSdpMediaTarget(msg.body, effectiveCodecList())
                // The offer is parsed now only to label the ringing call as encrypted; the real
                // negotiation happens in answerIncomingCall.
                val isSrtpOffered = remoteSdp?.remoteSdesCrypto != null
                val initialAudioRoute = rtpAudioEngine.prepareInitialCallRoute()
                telecomController.desiredAudioRoute = initialAudioRoute
                val outputDevices = rtpAudioEngine.getAvailableOutputDevices()
                val micDevices = rtpAudioEngine.getAvailableMicDevices()

                val newSession = ActiveCallSession(
                    msg.callId.ifBlank { UUID.randomUUID().toString() },
                    pai.uri,
                    pai.callerName ?: pai.callerNumber,
                    pai.callerNumber,
                    pai.callerName,
                    pai.rawPaiHeader,
                    CallDirection.INBOUND,
                    CallLifecycleState.INCOMING_RINGING,
                    isSpeakerOn = initialAudioRoute == AudioRoute.SPEAKER,
                    audioRoute = initialAudioRoute,
                    availableOutputDevices = outputDevices,
                    selectedOutputDeviceId = outputDevices.firstOrNull { it.route == initialAudioRoute }?.id,
                    availableMicDevices = micDevices,
                    selectedMicDeviceId = micDevices.firstOrNull { it.route == initialAudioRoute }?.id,
                    bluetoothScoState = rtpAudioEngine.bluetoothScoState,
                    connectedBluetoothName = rtpAudioEngine.connectedBluetoothName,
                    hasBluetoothPermission = rtpAudioEngine.hasBluetoothPermission(),
                    isEncryptedMedia = isSrtpOffered,
                    srtpCipherLabel = if (isSrtpOffered) "SRTP AES-128" else "RTP"
                )
                finalizedCallIds.remove(newSession.callId)
                // If the state machine refuses the transition, nothing else happens: no session,
                // telecom report or ring timer, although the 100 and 180 have already gone out.
                if (callStateMachine.transitionToDialing(newSession)) {
                    _activeCall.value = callStateMachine.current().sessionOrNull
                    telecomController.reportIncomingCall(newSession.callId, newSession.remoteDisplayName, pai.uri)
                    startOrUpdateActiveCallService()

                    val entitled = entitlementManager.isPro.value
                    val activeEntitledVibrationInbound = entitled && currentSettings.vibrationInboundEnabled

                    vibrationHapticsManager.startInboundCallVibration(activeEntitledVibrationInbound)
                    scheduleIncomingRingTimeout(newSession.callId)
                }
            }

            "ACK" -> {
                // ACKs are only logged and change no state.
                diagnosticLogger.log(DiagnosticCategory.SIP, "Inbound ACK received", "Call-ID=${msg.callId.take(12)}")
            }

            "BYE" -> {
                // The 200 goes out first; the Call-ID then decides which leg ends: waiting, held
                // or foreground.
                val byeOk = SipMessageParser.buildResponse(msg, 200, "OK", natMappedIp ?: localIp, natMappedPort ?: localPort, credentials.sipUsername, activeTransport.name, toHeaderOverride = msg.to)
                sendRawSip(byeOk)

                val waiting = waitingSlot
                val held = secondaryHeldSlot
                val activeSession = _activeCall.value

                // BYE for the call-waiting slot -> resolve the waiting party as MISSED.
                if (waiting != null && msg.callId == waiting.session.callId) {
                    dismissWaitingSlot(CallStatus.MISSED)
                    return
                }
                if (held != null && msg.callId == held.session.callId) {
                    clearSecondaryHeldSlot(CallStatus.COMPLETED)
                    return
                }
                if (activeSession != null && msg.callId.isNotBlank() && msg.callId == activeSession.callId) {
                    // A call that never connected ends as MISSED, otherwise as COMPLETED.
                    val finalStatus = if (activeSession.connectedAtEpochMs != null) CallStatus.COMPLETED else CallStatus.MISSED
                    finalizeCall(finalStatus, "Remote party ended call")
                }
            }

            "REFER" -> {
                val accepted = SipMessageParser.buildResponse(msg, 202, "Accepted", natMappedIp ?: localIp, natMappedPort ?: localPort, credentials.sipUsername, activeTransport.name)
                sendRawSip(accepted)
            }

            "OPTIONS" -> {
                // Every OPTIONS request gets a plain 200 without a body.
                val response200 = SipMessageParser.buildResponse(
                    request = msg,
                    statusCode = 200,
                    reason = "OK",
                    localIp = natMappedIp ?: localIp,
                    localPort = natMappedPort ?: localPort,
                    username = credentials.sipUsername,
                    transportType = activeTransport.name
                )
                sendRawSip(response200)
            }

            "CANCEL" -> {
                // The 200 OK to a CANCEL echoes the request's To header.
                val response200 = SipMessageParser.buildResponse(
                    request = msg, statusCode = 200, reason = "OK",
                    localIp = natMappedIp ?: localIp, localPort = natMappedPort ?: localPort,
                    username = credentials.sipUsername, transportType = activeTransport.name, toHeaderOverride = msg.to
                )
                sendRawSip(response200)
                val activeSessionEnd = _activeCall.value
                val waitingForEnd = waitingSlot
                // A CANCEL for the waiting leg dismisses it as missed; one for the foreground call
                // finalizes it as missed.
                if (waitingForEnd != null && msg.callId == waitingForEnd.session.callId) {
                    dismissWaitingSlot(CallStatus.MISSED); return
                }
                if (activeSessionEnd != null && msg.callId.isNotBlank() && msg.callId == activeSessionEnd.callId) { finalizeCall(CallStatus.MISSED, "Missed call") }
            }

            "NOTIFY" -> {
                // Every NOTIFY is answered 200 first; both handlers then check the Event header
                // and ignore packages that are not theirs.
                val response200 = SipMessageParser.buildResponse(
                    request = msg,
                    statusCode = 200,
                    reason = "OK",
                    localIp = natMappedIp ?: localIp,
                    localPort = natMappedPort ?: localPort,
                    username = credentials.sipUsername,
                    transportType = activeTransport.name
                )
                sendRawSip(response200)
                handleReferNotify(msg)
                handleMessageSummaryNotify(msg)
            }
        }
    }

    /** Sets a 35s timeout for unanswered inbound calls. */
    private fun scheduleIncomingRingTimeout(callId: String) {
        // Only one ring timer exists. It finalizes as missed only if the same call is still
        // INCOMING_RINGING after 35 seconds.
        ringTimeoutJob?.cancel()
        ringTimeoutJob = scope.launch {
            kotlinx.coroutines.delay(35_000)
            val session = _activeCall.value
            if (session?.callId == callId
                && session.state == CallLifecycleState.INCOMING_RINGING) {
                finalizeCall(CallStatus.MISSED, "Missed (no answer)")
            }
        }
    }

    /**
     * Dialling runs in OutgoingCallPlacer on the IO scope; isConsultative marks the new leg as the
     * consultation for an attended transfer.
     */
    fun placeOutgoingCall(
        destinationInput: String,
        displayNameOverride: String? = null,
        isConsultative: Boolean = false,
    ) {
        scope.launch {
            OutgoingCallPlacer(this@SipEngine, destinationInput, isConsultative, displayNameOverride).place()
        }
    }

    /** Simulates an inbound call for testing; when DND is active it is logged as a rejected missed call instead. */
    fun triggerIncomingCallTest(callerName: String = "NOC Dispatch", callerNumber: String = "+14155550199", callerUri: String = "sip:+14155550199@pbx.enterprise.local", autoMissForTest: Boolean = false) {
        // Under DND the simulated call is only notified and logged as declined, and no session is
        // created.
        if (isEffectiveDndForTier) {
            _callEvents.tryEmit("DND Mode is active — simulated inbound call rejected with 486 Busy Here.")
            runCatching {
                PulseNotificationHelper.postMissedCallNotification(context, callerName, callerNumber, callerUri, entitlementManager.isPro.value)
            }
            scope.launch {
                callLogsRepository.recordLocalCall(
                    callId = "dnd-${java.util.UUID.randomUUID().toString().take(8)}",
                    remoteUri = callerUri,
                    remoteDisplayName = callerName,
                    direction = CallDirection.MISSED,
                    status = CallStatus.DECLINED,
                    startedAtEpochMs = System.currentTimeMillis(),
                    durationSeconds = 0,
                    codec = effectiveCodecList().firstOrNull()?.sdpName ?: "PCMU",
                    sipDomain = activeDomain.orEmpty(),
                    paiCnam = callerName,
                    paiHeaderRaw = "\"$callerName\" <$callerUri>;verstat=TN-Validation-Passed"
                )
            }
            return
        }
        // A test call is ignored while another call exists.
        if (!callStateMachine.canInitiateNewCall()) {
            return
        }

        // Test calls use a 'test-' prefix followed by 8 random characters.
        val callId = "test-${java.util.UUID.randomUUID().toString().take(8)}"
        val simulatedPai = "\"$callerName\" <$callerUri>;verstat=TN-Validation-Passed"
        activeCallMediaStarted = false
        val initialRoute = rtpAudioEngine.prepareInitialCallRoute()
        telecomController.desiredAudioRoute = initialRoute
        val initOutputs = rtpAudioEngine.getAvailableOutputDevices()
        val initMics = rtpAudioEngine.getAvailableMicDevices()
        val session = ActiveCallSession(
            callId = callId,
            remoteUri = callerUri,
            remoteDisplayName = callerName,
            remoteNumber = callerNumber,
            paiDisplayName = callerName,
            paiHeaderRaw = simulatedPai,
            direction = CallDirection.INBOUND,
            state = CallLifecycleState.INCOMING_RINGING,
            isSpeakerOn = initialRoute == AudioRoute.SPEAKER,
            audioRoute = initialRoute,
            availableOutputDevices = initOutputs,
            selectedOutputDeviceId = initOutputs.find { it.route == initialRoute }?.id,
            availableMicDevices = initMics,
            selectedMicDeviceId = initMics.find { it.route == initialRoute }?.id,
            bluetoothScoState = rtpAudioEngine.bluetoothScoState,
            connectedBluetoothName = rtpAudioEngine.connectedBluetoothName,
            hasBluetoothPermission = rtpAudioEngine.hasBluetoothPermission(),
            isEncryptedMedia = entitlementManager.isPro.value && activeTransport == SipTransport.TLS
        )
        finalizedCallIds.remove(callId)
        if (!callStateMachine.transitionToDialing(session)) return
        _activeCall.value = callStateMachine.current().sessionOrNull

        telecomController.reportIncomingCall(callId, callerName, callerUri)
        startOrUpdateActiveCallService()

        // Play inbound call incoming vibration
        vibrationHapticsManager.startInboundCallVibration(entitlementManager.isPro.value && currentSettings.vibrationInboundEnabled)
        // autoMissForTest ends the ringing test call as missed after 4 seconds instead of arming
        // the 35-second timer.
        if (autoMissForTest) {
            scope.launch {
                delay(4000)
                if (_activeCall.value?.callId == callId && _activeCall.value?.state == CallLifecycleState.INCOMING_RINGING) {
                    finalizeCall(CallStatus.MISSED, "Missed call")
                }
            }
        } else {
            scheduleIncomingRingTimeout(callId)
        }
    }

    /**
     * Routes by Call-ID to the waiting leg or the foreground call; unknown ids are ignored.
     */
    fun answerIncomingCallById(callId: String) {
        if (waitingSlot?.session?.callId == callId) {
            answerWaitingCall()
            return
        }
        if (_activeCall.value?.callId == callId) answerIncomingCall()
    }

    fun declineIncomingCallById(callId: String) {
        if (waitingSlot?.session?.callId == callId) {
            declineWaitingCall()
            return
        }
        if (_activeCall.value?.callId == callId) declineIncomingCall()
    }

    /**
     * Ending the held leg sends its BYE and then clears it; the BYE uses the slot's own dialog
     * CSeq.
     */
    fun endCallById(callId: String) {
        if (waitingSlot?.session?.callId == callId) {
            declineWaitingCall()
            return
        }
        val parked = secondaryHeldSlot
        if (parked?.session?.callId == callId) {
            scope.launch {
                sendByeForSlot(parked)
                clearSecondaryHeldSlot(CallStatus.COMPLETED)
            }
            return
        }
        if (_activeCall.value?.callId == callId) endActiveCall()
    }

    fun answerIncomingCall() {
        // The ring timer and vibration stop before the state check, even if the answer then turns
        // out to be too late.
        ringTimeoutJob?.cancel()
        vibrationHapticsManager.stopAllVibrations()

        scope.launch {
            val session = _activeCall.value ?: return@launch
            // Only a ringing call can be answered.
            if (session.state != CallLifecycleState.INCOMING_RINGING) return@launch
            
            // Allocate real socket port before responding SDP
            val localRtpPort = rtpAudioEngine.preparePort()
            val req = currentInviteRequest
            // Credentials come from the dialog or, failing that, the vault; without them no 200 is
            // sent.
            val creds = activeCallCredentials ?: runCatching { vault.decryptForSession() }.getOrNull()

            // Ask the STUN server for our public media address when credentials are available
            val mappedEndpoint = if (creds != null) rtpAudioEngine.discoverStunEndpoint(creds.stunServer) else null

            // Media address order: STUN public endpoint, then the Via-reflected address, then the
            // local address. The port follows STUN or the prepared local RTP port.
            val advertisedIp = mappedEndpoint?.publicIp ?: natMappedIp ?: localIp
            val advertisedRtpPort = mappedEndpoint?.publicPort ?: localRtpPort
            diagnosticLogger.updateMetrics { it.copy(lastLocalSdpTarget = "$advertisedIp:$advertisedRtpPort") }
            
            // Build the SDP answer (200 OK)
            // Negotiate codec matching first choice
            val preferredCodecs = effectiveCodecList()
            // Defaults used when there is no offer to answer.
            val negotiatedCodec = preferredCodecs.firstOrNull() ?: AudioCodec.PCMU
            var negotiatedPt = negotiatedCodec.payloadType
            var negotiatedLabel = formatCodecLabel(negotiatedCodec)
            var negotiatedTePt = 101
            var localSdes: SdesCryptoAttribute? = null
            var srtpContext: SrtpSessionContext? = null
            
            // With both an INVITE and credentials, the offer decides codec, payload type,
            // telephone-event type and SDES crypto, and a 200 carrying the SDP answer is sent.
            if (req != null && creds != null) {
                val target = SipMessageParser.parseSdpMediaTarget(req.body, effectiveCodecList())
                val negotiatedCodecFromOffer = target?.negotiatedCodec ?: negotiatedCodec
                negotiatedPt = target?.negotiatedPayloadType ?: negotiatedPt
                negotiatedLabel = target?.negotiatedCodecLabel ?: negotiatedLabel
                negotiatedTePt = target?.telephoneEventPt ?: 101
                
                // Negotiate SDES Crypto
                val remoteSdes = target?.remoteSdesCrypto
                if (remoteSdes != null) {
                    // The answer's crypto reuses the offer's tag with a newly generated local key;
                    // sending uses the local key and receiving uses the remote one.
                    localSdes = SdesCryptoAttribute.generate(remoteSdes.tag)
                    // Create context
                    try {
                        srtpContext = SrtpSessionContext(
                            sendTransform = SrtpTransform(localSdes.masterKey, localSdes.masterSalt),
                            receiveTransform = SrtpTransform(remoteSdes.masterKey, remoteSdes.masterSalt) // Remote key is for inbound
                        )
                    } catch (e: Throwable) {
                        // Failure to set up SRTP context falls back to regular RTP
                        srtpContext = null
                        // If the context cannot be built, the answer carries no crypto and media
                        // stays plain RTP.
                        localSdes = null
                    }
                }
                
                val negotiatedSdp = SipMessageParser.buildSdp(
                    localIp = advertisedIp,
                    rtpPort = advertisedRtpPort,
                    isHold = false,
                    codecs = listOf(negotiatedCodecFromOffer),
                    dynamicPayloadTypeOverrides = mapOf(negotiatedCodecFromOffer to negotiatedPt),
                    localSdesCrypto = localSdes
                )
                // The 200 carries the same To tag as the 180 sent when the call arrived.
                val responseMsg = SipMessageParser.buildResponse(
                    request = req,
                    statusCode = 200,
                    reason = "OK",
                    localIp = natMappedIp ?: localIp,
                    localPort = natMappedPort ?: localPort,
                    username = creds.sipUsername,
                    transportType = activeTransport.name,
                    body = negotiatedSdp,
                    toHeaderOverride = activeDialogFrom
                )
                sendRawSip(responseMsg)
                
                diagnosticLogger.updateMetrics { 
                    it.copy(lastRemoteSdpTarget = target?.let { t -> "${t.remoteIp}:${t.remoteRtpPort} ($negotiatedLabel)" } ?: "None")
                }
                
                activeRemoteIp = target?.remoteIp
                activeRemoteRtpPort = target?.remoteRtpPort ?: 0
                activeNegotiatedCodec = negotiatedCodecFromOffer
                activeNegotiatedPt = negotiatedPt
                activeTelephoneEventPt = negotiatedTePt
                activeLocalSdesCrypto = localSdes
                activeSrtpContext = srtpContext
                
                rtpAudioEngine.setOnHold(false) // Flow packets
                rtpAudioEngine.startMedia(
                    remoteIp = activeRemoteIp,
                    remoteRtpPort = activeRemoteRtpPort,
                    payloadType = negotiatedPt,
                    codec = negotiatedCodecFromOffer,
                    telephoneEventPt = negotiatedTePt,
                    srtpContext = srtpContext
                )
            } else {
                // Reset the media state when the INVITE or the credentials are missing
                activeRemoteIp = null
                // Without an offer or credentials no 200 is sent, and media starts with no remote
                // target.
                activeRemoteRtpPort = 0
                activeNegotiatedCodec = negotiatedCodec
                activeNegotiatedPt = negotiatedPt
                activeTelephoneEventPt = negotiatedTePt
                activeLocalSdesCrypto = null
                activeSrtpContext = null

                rtpAudioEngine.setOnHold(false)
                rtpAudioEngine.startMedia( // Flow packets
                    remoteIp = null,
                    remoteRtpPort = 0,
                    payloadType = negotiatedPt,
                    codec = negotiatedCodec,
                    telephoneEventPt = negotiatedTePt,
                    srtpContext = null
                )
            }
            // Marks media as started for this dialog.
            activeCallMediaStarted = true

            val srtpActive = srtpContext != null && srtpContext.isActive
            val outputDevices = rtpAudioEngine.getAvailableOutputDevices()
            val micDevices = rtpAudioEngine.getAvailableMicDevices()
            // Builds on the latest session so route changes made while ringing are kept.
            val latestCall = _activeCall.value ?: session

            // Transition state to ACTIVE
            val activeSession = latestCall.copy(
                state = CallLifecycleState.ACTIVE,
                connectedAtEpochMs = System.currentTimeMillis(),
                isRecording = false,
                availableOutputDevices = outputDevices,
                selectedOutputDeviceId = latestCall.selectedOutputDeviceId ?: 
                    outputDevices.find { it.route == latestCall.audioRoute }?.id 
                    ?: outputDevices.firstOrNull()?.id,
                availableMicDevices = micDevices,
                selectedMicDeviceId = micDevices.find { it.route == latestCall.audioRoute }?.id 
                    ?: micDevices.firstOrNull()?.id,
                bluetoothScoState = rtpAudioEngine.bluetoothScoState,
                connectedBluetoothName = rtpAudioEngine.connectedBluetoothName,
                hasBluetoothPermission = rtpAudioEngine.hasBluetoothPermission(),
                codec = negotiatedLabel,
                negotiatedPayloadType = negotiatedPt,
                telephoneEventPt = negotiatedTePt,
                isEncryptedMedia = srtpActive,
                srtpCipherLabel = if (srtpActive) "SRTP AES-128" else "RTP"
            )
            callStateMachine.transitionToActive(activeSession)
            _activeCall.value = callStateMachine.current().sessionOrNull
            telecomController.setCallActive(session.callId)
            startOrUpdateActiveCallService()
            // Auto-recording needs Pro and the global recording setting.
            if (entitlementManager.isPro.value && currentSettings.globalCallRecordingEnabled) {
                startRecordingForSession(activeSession)
            }
        }
    }

    // ==========================================
    // ACTIVE CALL ENGINE COMMANDS
    // ==========================================

    fun declineIncomingCall() {
        // Sends 603 on the ringing call's INVITE and then finalizes the call as DECLINED.
        ringTimeoutJob?.cancel()
        scope.launch {
            val current = _activeCall.value ?: return@launch
            // Repeated calls return once the call is already ending.
            if (current.state == CallLifecycleState.ENDING || current.state == CallLifecycleState.ENDED) return@launch

            // ENDING is written straight to _activeCall, not through the state machine, as a UI
            // hint until finalizeCall runs.
            _activeCall.value = current.copy(state = CallLifecycleState.ENDING, endReason = "Declining...")
            val invite = currentInviteRequest
            val creds = activeCallCredentials
            // Without the INVITE or the credentials nothing is sent, and the call is only ended
            // locally.
            if (invite != null && creds != null) {
                val decline = SipMessageParser.buildResponse(
                    invite,
                    statusCode = 603,
                    reason = "Decline",
                    localIp = natMappedIp ?: localIp,
                    localPort = natMappedPort ?: localPort,
                    username = creds.sipUsername,
                    transportType = activeTransport.name,
                    toHeaderOverride = activeDialogFrom
                )
                sendRawSip(decline)
            }

            finalizeCall(CallStatus.DECLINED, "Declined")
        }
    }

    fun endActiveCall() {
        ringTimeoutJob?.cancel()
        scope.launch {
            val current = _activeCall.value ?: return@launch
            if (current.state == CallLifecycleState.ENDING || current.state == CallLifecycleState.ENDED) return@launch

            // A ringing inbound call is declined instead of hung up.
            if (current.state == CallLifecycleState.INCOMING_RINGING) {
                declineIncomingCall()
                return@launch
            }

            _activeCall.value = current.copy(state = CallLifecycleState.ENDING, endReason = "Hanging up...")

            // Teardown by state: an outbound call not yet answered is CANCELled, a connected call
            // gets a BYE, and any other state sends a BYE only once a To tag or a connect time
            // shows that a dialog exists.
            when (current.state) {
                CallLifecycleState.DIALING, CallLifecycleState.RINGING_OUTBOUND -> {
                    // Outbound pre-answer hangup = CANCEL, reusing the original INVITE's
                    // From header (activeDialogFrom) and branch (activeInviteBranch).
                    val cancel = SipMessageParser.buildCancel(
                        targetUri = current.remoteUri,
                        fromHeader = activeDialogFrom.ifBlank { "<sip:local@sipclient.example>" },
                        toHeader = "<${current.remoteUri}>",
                        localIp = natMappedIp ?: localIp,
                        localPort = natMappedPort ?: localPort,
                        transport = activeTransport.name,
                        callId = current.callId,
                        cseqNumber = activeInviteCseq,
                        viaBranch = activeInviteBranch.takeIf { it.isNotBlank() }
                    )
                    sendRawSip(cancel)
                }
                CallLifecycleState.ACTIVE, CallLifecycleState.ON_HOLD -> {
                    // Pending re-INVITEs are dropped so late responses to them are not handled
                    // after the BYE.
                    pendingHoldReInvites.clear()
                    sendByeTransaction(current)
                }
                else -> {
                    if (activeDialogTo.contains("tag=", ignoreCase = true) ||
                        current.connectedAtEpochMs != null
                    ) {
                        sendByeTransaction(current)
                    }
                }
            }

            // An ended call counts as COMPLETED only if it connected, otherwise as FAILED.
            val status = if (current.connectedAtEpochMs != null) CallStatus.COMPLETED else CallStatus.FAILED
            finalizeCall(status, "Call Ended")
        }
    }

    /**
     * Builds a BYE transaction from the dialog fields, stores it under the Call-ID and sends it;
     * responses go to handleByeResponse and the follow-up to byeTransactionFlow.
     */
    internal suspend fun sendByeTransaction(call: ActiveCallSession) {
        val creds = activeCallCredentials
            ?: runCatching { vault.decryptForSession() }.getOrNull()

        val pending = PendingByeTransaction(
            callId = call.callId,
            credentials = creds,
            targetUri = activeRemoteContact.ifBlank { call.remoteUri },
            fromHeader = activeDialogFrom.ifBlank { "<sip:local@sipclient.example>" },
            toHeader = activeDialogTo.ifBlank { "<${call.remoteUri}>" },
            localIp = natMappedIp ?: localIp,
            localPort = natMappedPort ?: localPort,
            transport = activeTransport.name,
            routeSet = activeRouteSet.toList(),
            cseqNumber = nextDialogCseq()
        )
        pending.request = buildByeRequest(pending)
        // put returns the entry being replaced, and that entry is marked completed.
        pendingByeTransactions.put(call.callId, pending)?.let { it.completed = true }

        sendRawSip(pending.request)
        diagnosticLogger.log(
            DiagnosticCategory.SIP,
            "BYE transaction started",
            "Call-ID=${call.callId.take(12)} hold=${call.isOnHold} cseq=${pending.cseqNumber}"
        )

        scope.launch {
            byeTransactionFlow(pending, call)
        }
    }

    private fun buildByeRequest(pending: PendingByeTransaction): String =
        SipMessageParser.buildBye(
            targetUri = pending.targetUri,
            fromHeader = pending.fromHeader,
            toHeader = pending.toHeader,
            localIp = pending.localIp,
            localPort = pending.localPort,
            transport = pending.transport,
            callId = pending.callId,
            cseqNumber = pending.cseqNumber,
            routeSet = pending.routeSet,
            authHeaderName = pending.authHeaderName,
            authHeaderValue = pending.authHeaderValue
        )

    /**
     * Matches on Call-ID and then on the current CSeq, so a response to an earlier attempt of this
     * BYE is dropped.
     */
    private fun handleByeResponse(msg: ParsedSipMessage, code: Int, cseqNumber: Int?) {
        val pending = pendingByeTransactions[msg.callId] ?: return
        // Ignore responses without a CSeq or from a superseded CSeq (BYE re-sent after glare/401)
        if (cseqNumber == null || cseqNumber != pending.cseqNumber) return

        // Up to two challenges are answered when credentials and a readable challenge exist;
        // otherwise the response falls through to the handling below.
        if ((code == 401 || code == 407) && pending.authRetries < 2) {
            val creds = pending.credentials
            val challenge = SipMessageParser.parseDigestChallenge(msg)
            if (creds != null && challenge != null) {
                val digestUri = SipMessageParser.resolveRequestUri(
                    targetUri = pending.targetUri,
                    routeSet = pending.routeSet
                )
                pending.authHeaderName = if (challenge.isProxy) "Proxy-Authorization" else "Authorization"
                pending.authHeaderValue = SipMessageParser.buildDigestHeaderValue(
                    username = creds.effectiveAuthId(),
                    password = creds.sipPassword,
                    method = "BYE",
                    uri = digestUri,
                    challenge = challenge
                )
                pending.authRetries++
                // Auth retry: same dialog, next CSeq
                pending.cseqNumber = nextDialogCseq()
                pending.request = buildByeRequest(pending)
                sendRawSip(pending.request)
                diagnosticLogger.log(DiagnosticCategory.SIP, "Retrying challenged BYE", "code=$code")
                return
            }
        }

        // 491, 500 and 503 are retried up to three times through retryByeTransaction.
        val retryableGlare = code == 491 || code == 500 || code == 503
        if (retryableGlare && pending.glareRetries < 3) {
            pending.glareRetries++
            // Strictly monotonic and above anything we may have used
            val next = nextDialogCseq().coerceAtLeast(pending.cseqNumber + 1)
            // Example: with the dialog counter at 7 and a pending CSeq of 9, nextDialogCseq gives
            // 8, which is raised to 10 so the retry never goes backwards.
            pending.cseqNumber = next
            pending.request = buildByeRequest(pending)
            diagnosticLogger.log(
                DiagnosticCategory.SIP,
                "BYE received $code (${msg.statusReason ?: ""}); scheduling retry #${pending.glareRetries}",
                "Call-ID=${msg.callId.take(12)} CSeq=$next"
            )
            scope.launch { retryByeTransaction(pending, this@SipEngine) }
            return
        }

        // Final responses: 2xx success, 481 (dialog gone on PBX — treat as terminated), or error
        pending.completed = true
        // Every other response ends the transaction, 481 included, since that means the PBX no
        // longer has the dialog.
        pendingByeTransactions.remove(msg.callId, pending)
        when {
            code in 200..299 -> diagnosticLogger.log(
                DiagnosticCategory.SIP, "BYE acknowledged", "Call-ID=${msg.callId.take(12)}"
            )
            code == 481 -> diagnosticLogger.log(
                DiagnosticCategory.SIP,
                "BYE 481 (dialog already terminated on PBX)",
                "Call-ID=${msg.callId.take(12)}"
            )
            else -> diagnosticLogger.log(
                DiagnosticCategory.ERROR,
                "BYE rejected",
                "SIP $code ${msg.statusReason ?: ""}"
            )
        }
    }

    /**
     * Only an ENDED hangup state is cleared, and _activeCall becomes null only if the state
     * machine confirms the move to idle.
     */
    fun dismissEndedCall() {
        val state = callStateMachine.current()
        if (state is CallState.Hangup && state.session.state == CallLifecycleState.ENDED) {
            val confirmed = callStateMachine.confirmHangupCompleteToIdle(state.session.callId)
            if (confirmed) {
                _activeCall.value = null
            }
        }
    }

    /**
     * Toggle mute state on the active call and the underlying RTP audio engine.
     */
    fun toggleMute() {
        // Changes the engine first, then mirrors the change into the session and refreshes the
        // call service.
        val current = _activeCall.value ?: return
        val newMuted = !current.isMuted
        rtpAudioEngine.setMuted(newMuted)
        _activeCall.value = callStateMachine.updateSession { it.copy(isMuted = newMuted) }.sessionOrNull
        startOrUpdateActiveCallService()
    }

    /** Speaker toggle; the target route is resolved from the available Bluetooth and wired outputs. */
    fun toggleSpeaker() {
        // The target route comes from BluetoothHeadsetManager, based on the current route and the
        // Bluetooth and wired outputs available.
        val current = _activeCall.value ?: return
        val target = BluetoothHeadsetManager.resolveSpeakerToggleTarget(
            currentRoute = current.audioRoute,
            hasOutputBluetooth = rtpAudioEngine.hasBluetoothOutputAvailable(),
            hasOutputWired = rtpAudioEngine.hasWiredOutputAvailable()
        )
        switchAudioRoute(target)
    }

    /** Toggles audio routing to a connected Bluetooth headset. */
    fun toggleBluetooth() {
        val current = _activeCall.value ?: return
        // Permission is checked first. While the call is already on Bluetooth, the toggle goes
        // ahead even if no headset is reported now.
        if (!rtpAudioEngine.hasBluetoothPermission()) {
            _callEvents.tryEmit("Grant Bluetooth permission to route audio to headsets.")
            return
        }
        val hasBt = rtpAudioEngine.hasBluetoothOutputAvailable()
        if (!hasBt && current.audioRoute != AudioRoute.BLUETOOTH) {
            _callEvents.tryEmit("No Bluetooth HSP/HFP headset connected.")
            return
        }
        val target = BluetoothHeadsetManager.resolveBluetoothToggleTarget(
            currentRoute = current.audioRoute,
            hasOutputBluetooth = hasBt,
            hasOutputWired = rtpAudioEngine.hasWiredOutputAvailable()
        )
        switchAudioRoute(target)
    }

    fun switchAudioRoute(route: AudioRoute) {
        val current = _activeCall.value ?: return
        // The engine returns the route it actually selected, which can differ from the one
        // requested; telecom and the session use that value.
        val actualRoute = rtpAudioEngine.switchAudioRoute(route)
        telecomController.setAudioRoute(current.callId, actualRoute)
        
        val available = rtpAudioEngine.getAvailableOutputDevices()
        val micDevices = rtpAudioEngine.getAvailableMicDevices()
        _activeCall.value = callStateMachine.updateSession {
            it.copy(
                isSpeakerOn = (actualRoute == AudioRoute.SPEAKER),
                audioRoute = actualRoute,
                availableOutputDevices = available,
                selectedOutputDeviceId = available.find { device -> device.route == actualRoute }?.id ?: it.selectedOutputDeviceId,
                availableMicDevices = micDevices,
                selectedMicDeviceId = micDevices.find { device -> device.route == actualRoute }?.id ?: it.selectedMicDeviceId,
                bluetoothScoState = rtpAudioEngine.bluetoothScoState,
                connectedBluetoothName = rtpAudioEngine.connectedBluetoothName,
                hasBluetoothPermission = rtpAudioEngine.hasBluetoothPermission()
            )
        }.sessionOrNull
    }

    /** Selects a specific output audio device and updates the session's route and device lists. */
    fun selectOutputDevice(deviceId: Int) {
        val current = _activeCall.value ?: return
        // A null result means the device could not be selected, and nothing else changes.
        val routedTo = rtpAudioEngine.selectOutputDevice(deviceId) ?: return
        telecomController.setAudioRoute(current.callId, routedTo)
        val micDevices = rtpAudioEngine.getAvailableMicDevices()
        _activeCall.value = callStateMachine.updateSession {
            it.copy(
                isSpeakerOn = (routedTo == AudioRoute.SPEAKER),
                audioRoute = routedTo,
                availableOutputDevices = rtpAudioEngine.getAvailableOutputDevices(),
                selectedOutputDeviceId = deviceId,
                availableMicDevices = micDevices,
                selectedMicDeviceId = micDevices.find { device -> device.route == routedTo }?.id ?: it.selectedMicDeviceId,
                bluetoothScoState = rtpAudioEngine.bluetoothScoState,
                connectedBluetoothName = rtpAudioEngine.connectedBluetoothName,
                hasBluetoothPermission = rtpAudioEngine.hasBluetoothPermission()
            )
        }.sessionOrNull
    }

    /** Selects a specific input microphone device for the active call. */
    fun selectMicDevice(deviceId: Int) {
        val current = _activeCall.value ?: return
        // The session changes only if the engine accepted the microphone.
        val success = rtpAudioEngine.selectMicDevice(deviceId)
        if (success) {
            _activeCall.value = callStateMachine.updateSession {
                it.copy(
                    selectedMicDeviceId = deviceId,
                    availableMicDevices = rtpAudioEngine.getAvailableMicDevices(),
                    bluetoothScoState = rtpAudioEngine.bluetoothScoState,
                    connectedBluetoothName = rtpAudioEngine.connectedBluetoothName,
                    hasBluetoothPermission = rtpAudioEngine.hasBluetoothPermission()
                )
            }.sessionOrNull
        }
    }

    /** Re-polls the audio system devices and refreshes the active call's device lists. */
    fun refreshAudioDevices() {
        // The engine re-polls first; the session is updated only when a call exists.
        rtpAudioEngine.refreshAudioDevices()
        _activeCall.value?.let { current ->
            _activeCall.value = callStateMachine.updateSession {
                it.copy(
                    availableOutputDevices = rtpAudioEngine.getAvailableOutputDevices(),
                    availableMicDevices = rtpAudioEngine.getAvailableMicDevices(),
                    bluetoothScoState = rtpAudioEngine.bluetoothScoState,
                    connectedBluetoothName = rtpAudioEngine.connectedBluetoothName,
                    hasBluetoothPermission = rtpAudioEngine.hasBluetoothPermission()
                )
            }.sessionOrNull
        }
    }

    fun toggleHold() {
        val currentSession = _activeCall.value ?: return
        val newHoldCondition = !currentSession.isOnHold
        setHoldState(newHoldCondition)
    }

    /**
     * Update hold state on the underlying RTP engine, state machine and SDP media.
     * @param hold true to hold, false to unhold
     */
    fun setHoldState(hold: Boolean) {
        // Only a connected call can change hold, and only when the requested state differs.
        val c = _activeCall.value ?: return
        if (c.state != CallLifecycleState.ACTIVE && c.state != CallLifecycleState.ON_HOLD) return
        if (c.isOnHold == hold) return

        // Order: local media and telecom first, then the state machine, then the re-INVITE on the
        // IO scope.
        rtpAudioEngine.setOnHold(hold)
        telecomController.setCallOnHold(c.callId, hold)
        
        // Use transition action to move between ACTIVE (on unhold) or ON_HOLD (on hold)
        val transitionSuccess = if (hold) {
            callStateMachine.transitionToHold(c.copy(state = CallLifecycleState.ON_HOLD, isOnHold = true))
        } else {
            callStateMachine.transitionToActive(c.copy(state = CallLifecycleState.ACTIVE, isOnHold = false))
        }
        
        // The session is updated only if the state machine accepted the transition; the re-INVITE
        // below is sent either way.
        if (transitionSuccess) {
            _activeCall.value = callStateMachine.current().sessionOrNull
            startOrUpdateActiveCallService()
        }

        // SDP Re-INVITE — only send if there is an active dialog
        val hasDialog = currentInviteRequest != null || activeDialogFrom.isNotBlank()
        // A dialog is assumed when an INVITE is stored or a local dialog header exists.
        if (hasDialog) {
            scope.launch {
                val creds = activeCallCredentials ?: runCatching { vault.decryptForSession() }.getOrNull()
                val rtpPort = rtpAudioEngine.preparePort()
                val targetUri = activeRemoteContact.ifBlank { c.remoteUri }
                val fromHeader = activeDialogFrom.ifBlank { "<sip:local@pulsesip>" }
                val toHeader = activeDialogTo.ifBlank { "<${c.remoteUri}>" }
                val connectionIp = natMappedIp ?: localIp
                val advertisedPort = natMappedPort ?: localPort
                val transportName = activeTransport.name
                val activeRoute = activeRouteSet.toList()
                
                // Recovers the codec from the session's label by prefix; for example, a label
                // starting with 'PCMU' picks PCMU, and the first match in AudioCodec order wins.
                // With no match, the full preferred list is offered without payload-type
                // overrides.
                val negotiatedCodec = AudioCodec.entries.firstOrNull { c.codec.startsWith(it.sdpName, ignoreCase = true) }
                val activeCodecs = if (negotiatedCodec != null) listOf(negotiatedCodec) else effectiveCodecList()
                val pts = if (negotiatedCodec != null) mapOf(negotiatedCodec to c.negotiatedPayloadType) else emptyMap()
                
                // Fresh dialog CSeq for this mid-dialog re-INVITE.
                val reInviteCseq = nextDialogCseq()
                
                // Each re-INVITE transaction carries its own Via branch parameter.
                val reInviteUid = UUID.randomUUID().toString()
                // Each re-INVITE transaction gets its own branch.
                val reInviteBranch = "z9hG4bK" + reInviteUid.replace("-", "").take(12)

                // SDP version: the monotonic counter, floored at the current Unix time in seconds plus one.
                val newSdpVersion = maxOf(
                    holdSdpVersionCounter.incrementAndGet(),
                    (System.currentTimeMillis() / 1000L) + 1L
                )

                // Register the pending hold/unhold re-INVITE under its CSeq.
                val pendingHoldEntry = PendingHoldReInvite(
                    callId = c.callId,
                    isHold = hold,
                    credentials = creds,
                    targetUri = targetUri,
                    fromHeader = fromHeader,
                    toHeader = toHeader,
                    localIp = connectionIp,
                    localPort = advertisedPort,
                    sdpIp = connectionIp,
                    rtpPort = rtpPort,
                    transport = transportName,
                    routeSet = activeRoute,
                    codecs = activeCodecs,
                    dynamicPayloadTypeOverrides = pts,
                    sessionVersion = newSdpVersion,
                    cseqNumber = reInviteCseq,
                    viaBranch = reInviteBranch,
                    localSdesCrypto = activeLocalSdesCrypto
                )
                // Stored before sending so the response can be matched by CSeq.
                pendingHoldReInvites[reInviteCseq] = pendingHoldEntry
                
                val reInviteRequest = SipMessageParser.buildReInviteHold(
                    targetUri = targetUri,
                    fromHeader = fromHeader,
                    toHeader = toHeader,
                    localIp = connectionIp,
                    localPort = advertisedPort,
                    sdpIp = connectionIp,
                    rtpPort = rtpPort,
                    transport = transportName,
                    callId = c.callId,
                    cseqNumber = reInviteCseq,
                    isHold = hold,
                    sipUsername = creds?.sipUsername ?: "pulsesip",
                    codecs = activeCodecs,
                    dynamicPayloadTypeOverrides = pts,
                    routeSet = activeRoute,
                    viaBranch = reInviteBranch,
                    sessionVersion = newSdpVersion,
                    localSdesCrypto = activeLocalSdesCrypto
                )
                
                sendRawSip(reInviteRequest)
            }
        }
    }

    /**
     * Answers the waiting call: holds the primary, snapshots it into the held slot, restores the
     * waiting dialog as primary, answers its INVITE and starts its media.
     */
    fun answerWaitingCall() {
        val wait = waitingSlot ?: return
        val primary = _activeCall.value ?: return
        val primaryState = primary.state
        // Only answer if current call is ACTIVE or ON_HOLD (not in transient state)
        if (primaryState != CallLifecycleState.ACTIVE && primaryState != CallLifecycleState.ON_HOLD) return

        // The waiting slot is cleared before the coroutine starts, so a second tap finds nothing
        // to answer.
        waitingRingTimeoutJob?.cancel()
        waitingRingTimeoutJob = null
        waitingSlot = null
        vibrationHapticsManager.stopAllVibrations()

        scope.launch {
            callMutex.withLock {
                // 1. Put current call on hold: send hold re-INVITE and mark it held in Telecom
                if (!primary.isOnHold) {
                    // The hold re-INVITE is built from the primary's dialog fields, so it must go
                    // out before restorePrimaryFromSlot overwrites them.
                    sendHoldReInviteForCurrentPrimary(hold = true)
                    telecomController.setCallOnHold(primary.callId, hold = true)
                }

                // 2. Store current primary as held secondary slot
                val heldSlot = snapshotPrimaryIntoSlot(
                    primary.copy(
                        state = CallLifecycleState.ON_HOLD,
                        isOnHold = true,
                        waitingIncomingCall = null,
                        heldSecondaryCall = null
                    ),
                    isConsultativeForTransfer = false
                )
                secondaryHeldSlot = heldSlot

                // 3. Make the waiting call the primary dialog
                restorePrimaryFromSlot(wait)

                // ── Prepare media for the newly active call ────
                val message = wait.inviteRequest
                // Credentials: the waiting slot's own, then the dialog's, then the vault's.
                val credentials = wait.credentials ?: activeCallCredentials ?: runCatching { vault.decryptForSession() }.getOrNull()
                val finalLocalPort = rtpAudioEngine.preparePort()
                val stunEndpoint = credentials?.let { rtpAudioEngine.discoverStunEndpoint(it.stunServer) }
                val finalLocalIp = stunEndpoint?.publicIp ?: natMappedIp ?: localIp
                val finalLocalRtpPort = stunEndpoint?.publicPort ?: finalLocalPort
                var chosenCodec = effectiveCodecList().firstOrNull() ?: AudioCodec.PCMU
                var chosenPt = chosenCodec.payloadType
                var chosenLabel = formatCodecLabel(chosenCodec)
                var chosenTelEventPt = 101
                var remoteSdesCrypto: SdesCryptoAttribute? = null
                var srtpCtx: SrtpSessionContext? = null

                var negIp: String? = null
                var negPort: Int = 0
                // The 200 is sent only when the INVITE and credentials are known; media starts in
                // either case.
                if (message != null && credentials != null) {
                    val negotiated = com.example.sip.SipMessageParser.parseSdpMediaTarget(message.body, effectiveCodecList())
                    negIp = negotiated?.remoteIp
                    negPort = negotiated?.remoteRtpPort ?: 0
                    chosenCodec = negotiated?.negotiatedCodec ?: chosenCodec
                    chosenPt = negotiated?.negotiatedPayloadType ?: chosenPt
                    chosenLabel = negotiated?.negotiatedCodecLabel ?: chosenLabel
                    chosenTelEventPt = negotiated?.telephoneEventPt ?: 101
                    remoteSdesCrypto = negotiated?.remoteSdesCrypto

                    // Answer SDES with a freshly generated local key; fall back to plain RTP if SRTP setup fails
                    if (remoteSdesCrypto != null) {
                        // The answer's crypto keeps the offer's tag. The variable then holds the
                        // local key, so the SDP and activeLocalSdesCrypto carry our key, not the
                        // caller's.
                        val localCrypto = SdesCryptoAttribute.generate(remoteSdesCrypto.tag)
                        try {
                            srtpCtx = SrtpSessionContext(
                                sendTransform = SrtpTransform(localCrypto.masterKey, localCrypto.masterSalt),
                                receiveTransform = SrtpTransform(remoteSdesCrypto.masterKey, remoteSdesCrypto.masterSalt)
                            )
                            remoteSdesCrypto = localCrypto
                        } catch (ex: Throwable) {
                            // If the context fails, the answer carries no crypto and media runs as
                            // plain RTP.
                            remoteSdesCrypto = null
                        }
                    }

                    val sdpBody = com.example.sip.SipMessageParser.buildSdp(finalLocalIp, finalLocalRtpPort, isHold = false, codecs = listOf(chosenCodec), dynamicPayloadTypeOverrides = mapOf(chosenCodec to chosenPt), localSdesCrypto = remoteSdesCrypto)
                    val advertisedIp = natMappedIp ?: localIp
                    val advertisedPort = natMappedPort ?: localPort
                    // The 200 reuses the tag from the earlier 180 through the slot's local header.
                    val response200 = com.example.sip.SipMessageParser.buildResponse(
                        request = message,
                        statusCode = 200,
                        reason = "OK",
                        localIp = advertisedIp,
                        localPort = advertisedPort,
                        username = credentials.sipUsername,
                        transportType = activeTransport.name,
                        body = sdpBody,
                        toHeaderOverride = wait.dialogFrom
                    )
                    sendRawSip(response200)
                }

                activeRemoteIp = negIp
                activeRemoteRtpPort = negPort
                activeNegotiatedCodec = chosenCodec
                activeNegotiatedPt = chosenPt
                activeTelephoneEventPt = chosenTelEventPt
                activeLocalSdesCrypto = remoteSdesCrypto
                activeSrtpContext = srtpCtx
                activeCallMediaStarted = true

                rtpAudioEngine.setOnHold(false) // unmute what was previously on-held
                rtpAudioEngine.startMedia(
                    remoteIp = activeRemoteIp,
                    remoteRtpPort = activeRemoteRtpPort,
                    payloadType = chosenPt,
                    codec = chosenCodec,
                    telephoneEventPt = chosenTelEventPt,
                    srtpContext = srtpCtx
                )

                // isActive is checked only on a context that exists. The held-call descriptor
                // built next uses the URI in place of a blank number.
                val srtpActive = srtpCtx != null && srtpCtx.isActive == true

                // 4. Build HeldSecondaryCall descriptor
                val heldDescriptor = HeldSecondaryCall(
                    callId              = heldSlot.session.callId,
                    remoteUri           = heldSlot.session.remoteUri,
                    remoteDisplayName   = heldSlot.session.paiDisplayName ?: heldSlot.session.remoteDisplayName,
                    remoteNumber        = heldSlot.session.remoteNumber?.ifBlank { null }
                        ?: heldSlot.session.remoteUri,
                    isConsultativeForTransfer = false
                )

                // 5. Update call state → load waiting call as active foreground
                callStateMachine.switchForegroundToActive(
                    wait.session.copy(
                        state = CallLifecycleState.ACTIVE,
                        connectedAtEpochMs = System.currentTimeMillis(),
                        isOnHold = false,
                        codec = chosenLabel,
                        negotiatedPayloadType = chosenPt,
                        telephoneEventPt = chosenTelEventPt,
                        isEncryptedMedia = srtpActive,
                        srtpCipherLabel = if (srtpActive) "SRTP AES-128" else "RTP",
                        waitingIncomingCall = null,
                        heldSecondaryCall = heldDescriptor
                    )
                )
                // The answered leg becomes the foreground session with the held leg attached as
                // its descriptor.
                _activeCall.value = callStateMachine.current().sessionOrNull

                telecomController.setCallActive(wait.session.callId)

                // 6. Wire FGS so notification switches to CONNECTED
                startOrUpdateActiveCallService()
            }
        }
    }

    /**
     * Declining runs on the IO scope through rejectWaitingSlot.
     */
    fun declineWaitingCall() {
        val wait = waitingSlot ?: return
        scope.launch {
            rejectWaitingSlot(wait, this@SipEngine)
        }
    }

    /** Puts the foreground call on hold and brings the held call to the foreground. */
    fun swapCalls() {
        // A swap needs a connected foreground call and a held leg.
        val active = _activeCall.value ?: return
        val stashed = secondaryHeldSlot ?: return
        if (active.state != CallLifecycleState.ACTIVE && active.state != CallLifecycleState.ON_HOLD) return
        scope.launch {
            callMutex.withLock {
                // A hold re-INVITE is sent only if the current call is not already on hold.
                if (!active.isOnHold) {
                    sendHoldReInviteForCurrentPrimary(hold = true)
                    telecomController.setCallOnHold(active.callId, true)
                }
                // The snapshot must be taken before restorePrimaryFromSlot overwrites the fields
                // it copies; the consultative flag travels with the leg.
                val currentSlot = snapshotPrimaryIntoSlot(
                    active.copy(
                        state = CallLifecycleState.ON_HOLD,
                        isOnHold = true,
                        waitingIncomingCall = null,
                        heldSecondaryCall = null
                    ),
                    activeIsConsultativeForTransfer
                )
                // After this, the active fields describe the stashed call.
                restorePrimaryFromSlot(stashed)
                secondaryHeldSlot = currentSlot
                // The unhold re-INVITE now goes to the restored call, because the dialog fields
                // belong to it.
                sendHoldReInviteForCurrentPrimary(hold = false)
                telecomController.setCallOnHold(stashed.session.callId, false)
                rtpAudioEngine.setOnHold(false)
                // Media is re-targeted to the restored leg's saved endpoint, codec and SRTP
                // context.
                rtpAudioEngine.startMedia(
                    stashed.remoteIp,
                    stashed.remoteRtpPort,
                    stashed.negotiatedPayloadType,
                    stashed.negotiatedCodec,
                    stashed.telephoneEventPt,
                    stashed.srtpContext
                )

                val newHeld = HeldSecondaryCall(
                    callId = currentSlot.session.callId,
                    remoteUri = currentSlot.session.remoteUri,
                    remoteDisplayName = currentSlot.session.paiDisplayName ?: currentSlot.session.remoteDisplayName,
                    remoteNumber = currentSlot.session.remoteNumber.ifBlank { currentSlot.session.remoteUri },
                    isConsultativeForTransfer = currentSlot.isConsultativeForTransfer
                )

                // Any waiting call stays attached to the new foreground session.
                val promoted = stashed.session.copy(
                    state = CallLifecycleState.ACTIVE,
                    isOnHold = false,
                    waitingIncomingCall = active.waitingIncomingCall,
                    heldSecondaryCall = newHeld
                )
                callStateMachine.switchForegroundToActive(promoted)
                _activeCall.value = callStateMachine.current().sessionOrNull
                startOrUpdateActiveCallService()
            }
        }
    }

    /** Puts the current call on hold and dials [targetDestination] as a consultation leg. */
    fun startConsultativeCall(targetDestination: String) {
        // Needs Pro, a connected call, no other secondary leg and a non-blank destination.
        if (!entitlementManager.isPro.value) {
            _callEvents.tryEmit("Attended Warm Transfer requires PulseSIP Pro.")
            return
        }
        val active = _activeCall.value ?: return
        if (active.state != CallLifecycleState.ACTIVE && active.state != CallLifecycleState.ON_HOLD) {
            _callEvents.tryEmit("Consultative transfer is available only during an active call.")
            return
        }
        // Only one secondary leg is allowed at a time.
        if (secondaryHeldSlot != null || waitingSlot != null) {
            _callEvents.tryEmit("Finish or dismiss the existing secondary call before consulting.")
            return
        }
        val dest = targetDestination.trim()
        if (dest.isBlank()) {
            _callEvents.tryEmit("Enter a consultation destination.")
            return
        }
        scope.launch {
            callMutex.withLock {
                if (!active.isOnHold) {
                    sendHoldReInviteForCurrentPrimary(hold = true)
                    telecomController.setCallOnHold(active.callId, true)
                }
                // Local audio is held even if the call was already on hold.
                rtpAudioEngine.setOnHold(true)
                secondaryHeldSlot = snapshotPrimaryIntoSlot(
                    active.copy(
                        state = CallLifecycleState.ON_HOLD,
                        isOnHold = true,
                        waitingIncomingCall = null,
                        heldSecondaryCall = null
                    ),
                    isConsultativeForTransfer = true
                )
            }
            // Dialling starts after the lock is released; placeOutgoingCall launches its own
            // coroutine.
            placeOutgoingCall(dest, null, isConsultative = true)
        }
    }

    /** Completes the attended transfer between the foreground call and the held call. */
    fun completeWarmTransfer() {
        // Checks Pro, both legs, no REFER in progress and usable credentials before launching the
        // transfer.
        if (!entitlementManager.isPro.value) {
            _callEvents.tryEmit("Attended Warm Transfer requires PulseSIP Pro.")
            return
        }
        val primary = _activeCall.value
        if (primary == null) {
            _callEvents.tryEmit("No active call for warm transfer.")
            return
        }
        val second = secondaryHeldSlot
        if (second == null) {
            _callEvents.tryEmit("Hold or consult with a second party before completing warm transfer.")
            return
        }
        // Only one REFER can be in progress.
        if (pendingReferTransaction != null) {
            _callEvents.tryEmit("A transfer is already in progress.")
            return
        }
        // Credentials come from the consultative leg first, then from the live dialog.
        val baseCreds = second.credentials ?: activeCallCredentials
        if (baseCreds == null) {
            _callEvents.tryEmit("SIP dialog credentials unavailable for warm transfer.")
            return
        }

        scope.launch {
            WarmTransferCoordinator.runWarmTransfer(
                baseCredentials = baseCreds,
                engine = this@SipEngine,
                primarySession = primary,
                consultative = second
            )
        }
    }

    /**
     * Separate from the primary ring timer; it dismisses the waiting call as missed only if that
     * call is still waiting after 35 seconds.
     */
    private fun scheduleWaitingRingTimeout(callId: String) {
        waitingRingTimeoutJob?.cancel()
        waitingRingTimeoutJob = scope.launch {
            delay(35_000)
            if (waitingSlot?.session?.callId == callId) {
                dismissWaitingSlot(CallStatus.MISSED)
            }
        }
    }

    /**
     * Dismisses the waiting (ringing second) call: disconnects it, posts a missed-call
     * notification when it was missed and records it in the call log.
     */
    fun dismissWaitingSlot(status: CallStatus) {
        // The timer is cancelled before the slot is checked, so calling this with nothing waiting
        // only stops the timer.
        waitingRingTimeoutJob?.cancel()
        waitingRingTimeoutJob = null
        val wait = waitingSlot ?: return
        waitingSlot = null
        // sweepOrphans is false, so only this leg's telecom connection is removed.
        telecomController.disconnectCall(wait.session.callId, sweepOrphans = false)
        _activeCall.value = callStateMachine.updateSession { it.copy(waitingIncomingCall = null) }.sessionOrNull
        // The notification is posted only for MISSED; a declined waiting call is logged without
        // one.
        if (status == CallStatus.MISSED) {
            runCatching {
                PulseNotificationHelper.postMissedCallNotification(
                    context,
                    wait.session.paiDisplayName ?: wait.session.remoteDisplayName,
                    if (wait.session.remoteNumber.isBlank()) wait.session.remoteUri else wait.session.remoteNumber,
                    wait.session.remoteUri,
                    entitlementManager.isPro.value
                )
            }
        }
        scope.launch {
            callLogsRepository.recordLocalCall(
                callId = wait.session.callId,
                remoteUri = wait.session.remoteUri,
                remoteDisplayName = wait.session.paiDisplayName ?: wait.session.remoteDisplayName,
                direction = if (status == CallStatus.MISSED) CallDirection.MISSED else CallDirection.INBOUND,
                status = status,
                startedAtEpochMs = wait.session.startedAtEpochMs,
                durationSeconds = 0,
                codec = effectiveCodecList().firstOrNull()?.sdpName ?: "PCMU",
                sipDomain = activeDomain.orEmpty(),
                paiCnam = wait.session.paiDisplayName ?: "",
                paiHeaderRaw = wait.session.paiHeaderRaw ?: ""
            )
        }
    }

    /** Clears the secondary held slot — disconnects the held call and records it in the call log. */
    private fun clearSecondaryHeldSlot(status: CallStatus) {
        // Removes the held leg from telecom and the session and logs it; no BYE is sent here, so
        // callers send one first when it is needed.
        val held = secondaryHeldSlot ?: return
        secondaryHeldSlot = null
        telecomController.disconnectCall(held.session.callId, sweepOrphans = false)
        _activeCall.value = callStateMachine.updateSession { it.copy(heldSecondaryCall = null) }.sessionOrNull

        // A connected call counts at least one second
        val durationSec = held.session.connectedAtEpochMs?.let {
            ((System.currentTimeMillis() - it) / 1000).toInt().coerceAtLeast(1)
        } ?: 0

        // The logged duration counts only from connect and is at least 1 second: connected 2.4 s
        // ago gives 2, 0.3 s gives 1, and never connected gives 0.
        scope.launch {
            callLogsRepository.recordLocalCall(
                callId = held.session.callId,
                remoteUri = held.session.remoteUri,
                remoteDisplayName = held.session.paiDisplayName ?: held.session.remoteDisplayName,
                direction = held.session.direction,
                status = status,
                startedAtEpochMs = held.session.startedAtEpochMs,
                durationSeconds = durationSec,
                codec = held.session.codec,
                sipDomain = activeDomain.orEmpty(),
                paiCnam = held.session.paiDisplayName ?: "",
                paiHeaderRaw = held.session.paiHeaderRaw ?: ""
            )
        }
    }

    /**
     * Snapshot the current primary call state into a SipDialogSlot.
     */
    private fun snapshotPrimaryIntoSlot(
        sessionSnapshot: ActiveCallSession,
        isConsultativeForTransfer: Boolean
    ): SipDialogSlot = SipDialogSlot(
        session = sessionSnapshot,
        inviteRequest = currentInviteRequest,
        dialogFrom = activeDialogFrom,
        dialogTo = activeDialogTo,
        dialogCseq = activeDialogCseq,
        inviteCseq = activeInviteCseq,
        inviteBranch = activeInviteBranch,
        routeSet = activeRouteSet.toList(),
        remoteContact = activeRemoteContact,
        credentials = activeCallCredentials,
        mediaStarted = activeCallMediaStarted,
        authRetries = activeAuthRetries,
        remoteIp = activeRemoteIp,
        remoteRtpPort = activeRemoteRtpPort,
        negotiatedCodec = activeNegotiatedCodec,
        negotiatedPayloadType = activeNegotiatedPt,
        telephoneEventPt = activeTelephoneEventPt,
        localSdesCrypto = activeLocalSdesCrypto,
        srtpContext = activeSrtpContext,
        srtpFallbackAttempted = activeSrtpFallbackAttempted,
        isConsultativeForTransfer = isConsultativeForTransfer
    )

    /**
     * Inverse of snapshotPrimaryIntoSlot: copies every dialog, media and SRTP field of the slot
     * into the active fields. It does not touch _activeCall, telecom or the audio engine.
     */
    private fun restorePrimaryFromSlot(slot: SipDialogSlot) {
        currentInviteRequest = slot.inviteRequest
        activeDialogCallId = slot.session.callId
        activeDialogFrom = slot.dialogFrom
        activeDialogTo = slot.dialogTo
        activeDialogCseq = slot.dialogCseq
        activeInviteCseq = slot.inviteCseq
        activeInviteBranch = slot.inviteBranch
        // The route set is copied, so later changes to the active list do not alter the slot.
        activeRouteSet = slot.routeSet.toList()
        activeRemoteContact = slot.remoteContact
        activeCallCredentials = slot.credentials
        activeCallMediaStarted = slot.mediaStarted
        activeAuthRetries = slot.authRetries
        activeRemoteIp = slot.remoteIp
        activeRemoteRtpPort = slot.remoteRtpPort
        activeNegotiatedCodec = slot.negotiatedCodec
        activeNegotiatedPt = slot.negotiatedPayloadType
        activeTelephoneEventPt = slot.telephoneEventPt
        activeLocalSdesCrypto = slot.localSdesCrypto
        activeSrtpContext = slot.srtpContext
        activeSrtpFallbackAttempted = slot.srtpFallbackAttempted
        activeIsConsultativeForTransfer = slot.isConsultativeForTransfer
    }

    /**
     * Sends a hold or unhold re-INVITE for whichever dialog the active fields describe at call
     * time, offering only the negotiated codec.
     */
    private suspend fun sendHoldReInviteForCurrentPrimary(hold: Boolean) {
        val call = _activeCall.value ?: return
        // With no stored INVITE and no local dialog header there is nothing to re-INVITE.
        if (currentInviteRequest == null && activeDialogFrom.isBlank()) return
        val credentials = activeCallCredentials ?: runCatching { vault.decryptForSession() }.getOrNull()
        val localRtpPort = rtpAudioEngine.preparePort()
        val targetUri      = activeRemoteContact.ifBlank { call.remoteUri }
        val callerUri      = activeDialogFrom.ifBlank  { "<sip:local@pulsesip>" }
        val calleeUri      = activeDialogTo.ifBlank    { "<${call.remoteUri}>" }
        val advertisedHost = natMappedIp ?: localIp
        val advertisedPort = natMappedPort ?: localPort
        val routeSet       = activeRouteSet.toList()
        val negotiated     = listOf(activeNegotiatedCodec)
        val sdpSpecs       = mapOf(activeNegotiatedCodec to activeNegotiatedPt)
        val dialogCseq     = nextDialogCseq()
        val viaBranch      = "z9hG4bK" + java.util.UUID.randomUUID().toString().replace("-", "").take(12)
        val sdpVersion     = maxOf(holdSdpVersionCounter.incrementAndGet(), System.currentTimeMillis() / 1000L + 1L)
        // Stored under its CSeq before sending, for handleHoldReInviteResponse.
        pendingHoldReInvites[dialogCseq] = PendingHoldReInvite(
            callId          = activeDialogCallId ?: call.callId,
            isHold    = hold,
            credentials     = credentials,
            targetUri       = targetUri,
            fromHeader       = callerUri,
            toHeader       = calleeUri,
            localIp  = advertisedHost,
            localPort  = advertisedPort,
            sdpIp = advertisedHost,
            rtpPort         = localRtpPort,
            transport       = activeTransport.name,
            routeSet        = routeSet,
            codecs = negotiated,
            dynamicPayloadTypeOverrides         = sdpSpecs,
            sessionVersion       = sdpVersion,
            cseqNumber       = dialogCseq,
            viaBranch        = viaBranch,
            localSdesCrypto       = activeLocalSdesCrypto
        )
        val request = SipMessageParser.buildReInviteHold(
            targetUri = targetUri,
            fromHeader = callerUri,
            toHeader = calleeUri,
            localIp = advertisedHost,
            localPort = advertisedPort,
            sdpIp = advertisedHost,
            rtpPort = localRtpPort,
            transport = activeTransport.name,
            callId = activeDialogCallId ?: call.callId,
            cseqNumber = dialogCseq,
            isHold = hold,
            sipUsername = credentials?.sipUsername ?: "pulsesip",
            codecs = negotiated,
            dynamicPayloadTypeOverrides = sdpSpecs,
            routeSet = routeSet,
            viaBranch = viaBranch,
            localSdesCrypto = activeLocalSdesCrypto,
            sessionVersion = sdpVersion
        )
        sendRawSip(request)
    }

    /**
     * Ends the dialog held by [slot] by sending a BYE.
     */
    internal suspend fun sendByeForSlot(slot: SipDialogSlot) {
        // Uses and advances the slot's own CSeq rather than the shared counter, since the active
        // fields belong to another dialog.
        slot.dialogCseq++
        val byeCseq = slot.dialogCseq
        val callId = slot.session.callId
        val credentials = slot.credentials ?: runCatching { vault.decryptForSession() }.getOrNull()
        val requestUri = slot.remoteContact.ifBlank { slot.session.remoteUri }
        val fromHeader = slot.dialogFrom.ifBlank { "<sip:local@pulsesip>" }
        val toHeader = slot.dialogTo.ifBlank { "<${slot.session.remoteUri}>" }
        val advertisedHost = natMappedIp ?: localIp
        val advertisedPort = natMappedPort ?: localPort
        val transport = activeTransport.name
        val routeSet = slot.routeSet.toList()

        val transaction = PendingByeTransaction(
            callId = callId,
            credentials = credentials,
            targetUri = requestUri,
            fromHeader = fromHeader,
            toHeader = toHeader,
            localIp = advertisedHost,
            localPort = advertisedPort,
            transport = transport,
            routeSet = routeSet,
            cseqNumber = byeCseq
        )
        transaction.request = buildByeRequest(transaction)
        // Replacing an earlier BYE for the same call marks that earlier one completed.
        pendingByeTransactions.put(slot.session.callId, transaction)?.completed = true
        sendRawSip(transaction.request)
    }

    // ── Pro call transfer ─────────────────────────────────────────────────────

    /**
     * Send a SIP REFER to transfer the active call to [targetDestination].
     * Requires Pro tier.
     */
    fun transferCall(targetDestination: String) {
        // Checks Pro, a connected call, a destination, no transfer in progress and a ready dialog,
        // then builds and sends the REFER on the IO scope.
        if (!entitlementManager.isPro.value) {
            _callEvents.tryEmit("Call Transfer (SIP REFER) requires PulseSIP Pro.")
            return
        }
        val call = _activeCall.value ?: run {
            _callEvents.tryEmit("There is no active call to transfer.")
            return
        }
        if (call.state != CallLifecycleState.ACTIVE && call.state != CallLifecycleState.ON_HOLD) {
            _callEvents.tryEmit("Transfer is available only during an active call.")
            return
        }
        // The ifBlank lambda returns from transferCall when the destination is blank.
        val cleanTarget = targetDestination.trim().ifBlank {
            _callEvents.tryEmit("Enter a transfer destination.")
            return
        }
        if (pendingReferTransaction != null) {
            _callEvents.tryEmit("A transfer is already in progress.")
            return
        }
        val credentials = activeCallCredentials
        // A transfer needs the live dialog's credentials, both dialog headers, and the call being
        // the primary dialog.
        if (credentials == null || activeDialogCallId != call.callId || activeDialogFrom.isBlank() || activeDialogTo.isBlank()) {
            _callEvents.tryEmit("The SIP call dialog is not ready for transfer.")
            return
        }
        scope.launch {
            transferCallSteps(credentials, cleanTarget, call)
        }
    }

    fun startThreeWayConference(targetDestination: String) {
        if (!entitlementManager.isPro.value) {
            _callEvents.tryEmit("3-Way Call Conferencing requires PulseSIP Pro.")
            return
        }
        val primary = _activeCall.value ?: return
        if (primary.state != CallLifecycleState.ACTIVE && primary.state != CallLifecycleState.ON_HOLD) {
            return
        }
        val cleanTarget = targetDestination.trim().ifBlank { return }
        // Multiple call legs cannot be mixed yet, so the request is only reported.
        diagnosticLogger.log(
            category = com.example.diagnostics.DiagnosticCategory.ERROR,
            title = "Conference unavailable",
            detail = "Local mixing is not implemented by the current single-dialog SIP/RTP engine."
        )
        _callEvents.tryEmit(
            "Conference is unavailable: the current SIP media engine cannot yet mix multiple call legs."
        )
    }

    /**
     * The update is handled by entitlementUpdateFlow on the IO scope.
     */
    fun onEntitlementUpdated(isProNow: Boolean) {
        scope.launch {
            entitlementUpdateFlow(isProNow)
        }
    }

    /** Enforces free-tier caps immediately after entitlement loss. */
    internal suspend fun applyProDowngradeNow() {
        // Enforces the free tier: stops standby and Call Intelligence, resets the DSP options
        // except AEC, rewrites the Pro-only settings, downgrades the stored transport and
        // re-registers if logged in. Each exit posts the same expiry notification.
        runCatching {
            context.startService(
                Intent(context, SipKeepaliveService::class.java).apply {
                    action = "com.example.action.STOP_STANDBY"
                }
            )
        }
        _isStandbyServiceActive.value = false
        callIntelligenceMonitor.setEnabled(false)
        // The three false flags replace the Pro DSP options; only the AEC flag is taken from the
        // current settings.
        rtpAudioEngine.updateDspConfig(
            RtpDspConfig(
                false,
                false,
                false,
                currentSettings.aecEnabled
            )
        )
        val freeCodecs = EntitlementManager.filterCodecsForTier(
            currentSettings.selectedCodecs,
            false
        )
        appSettingsPreferences.setSelectedCodecs(freeCodecs)
        appSettingsPreferences.setAlwaysOnPriorityMode(false)
        appSettingsPreferences.setGlobalCallRecordingEnabled(false)
        appSettingsPreferences.setAdaptiveHeartbeatEnabled(false)
        appSettingsPreferences.setSmartBatteryModeEnabled(false)
        appSettingsPreferences.setCallIntelligenceEnabled(false)
        val creds = runCatching { vault.decryptForSession() }.getOrNull()
            ?: run {
                PulseNotificationHelper.postFeatureAlertNotification(
                    context,
                    "PulseSIP Pro Expired",
                    "Downgraded to Free Tier (PCMA/PCMU \u00b7 UDP/TCP). Always-On background standby stopped.",
                    99,
                    "SIP_ACCOUNT",
                    true
                )
                return
            }
        if (!creds.isValidForRegistration()) {
            PulseNotificationHelper.postFeatureAlertNotification(
                context,
                "PulseSIP Pro Expired",
                "Downgraded to Free Tier (PCMA/PCMU \u00b7 UDP/TCP). Always-On background standby stopped.",
                99,
                "SIP_ACCOUNT",
                true
            )
            return
        }
        val effectiveTransport = EntitlementManager.effectiveTransportForTier(
            creds.transport,
            false
        )
        val effectivePort = EntitlementManager.effectivePortForDowngrade(
            creds.port,
            creds.transport,
            effectiveTransport
        )
        val sanitized = creds.copy(
            transport = effectiveTransport,
            port = effectivePort
        )
        // The vault is rewritten only if the transport or port actually changed.
        if (sanitized != creds) {
            runCatching { vault.saveAndEncrypt(sanitized) }
        }
        val isAuthed = runCatching {
            appSettingsPreferences.settingsFlow.first().isSessionAuthenticated
        }.getOrElse { false }
        // Re-registration runs under the registration lock and only for an authenticated session.
        if (isAuthed) {
            registrationMutex.withLock {
                registerWithCredentials(sanitized)
            }
        }
        PulseNotificationHelper.postFeatureAlertNotification(
            context,
            "PulseSIP Pro Expired",
            "Downgraded to Free Tier (PCMA/PCMU \u00b7 UDP/TCP). Always-On background standby stopped.",
            99,
            "SIP_ACCOUNT",
            true
        )
    }

    /**
     * With no session only a local tone plays. During a connected call the digit is recorded and
     * sent as an RTP telephone-event when negotiated; otherwise it is played locally and sent as
     * SIP INFO.
     */
    fun sendDtmf(digit: Char) {
        val activeSession = callStateMachine.current().sessionOrNull ?: run {
            // Local DTMF tone playback when no active call is present
            rtpAudioEngine.playDtmf(digit)
            return
        }
        if (activeSession.state == CallLifecycleState.ACTIVE || activeSession.state == CallLifecycleState.ON_HOLD) {
            _activeCall.value = callStateMachine.updateSession { session -> session.copy(dtmfHistory = session.dtmfHistory + digit) }.sessionOrNull
            // A telephone-event payload type above 0 selects RTP events.
            if (activeSession.telephoneEventPt > 0) {
                // RFC 2833 telephone-event DTMF via RtpAudioEngine
                rtpAudioEngine.sendRfc2833Dtmf(digit, activeSession.telephoneEventPt)
            } else {
                // Fallback to local inband tone synthesis
                rtpAudioEngine.playDtmf(digit)
            }

            // Send SIP INFO (RFC 2976) when no telephone-event payload type was negotiated
            if (activeSession.telephoneEventPt <= 0 && activeRemoteContact.isNotBlank()) {
                // SIP INFO needs a known remote Contact and takes the next dialog CSeq.
                scope.launch {
                    val effectiveFrom = if (activeDialogFrom.isBlank()) "<sip:local@pulsesip>" else activeDialogFrom
                    val effectiveTo = if (activeDialogTo.isBlank()) "<${activeSession.remoteUri}>" else activeDialogTo
                    val effectiveIp = natMappedIp ?: localIp
                    val effectivePort = natMappedPort ?: localPort
                    val infoCmd = SipMessageParser.buildSipInfoDtmf(
                        targetUri = activeRemoteContact,
                        from = effectiveFrom,
                        to = effectiveTo,
                        localIp = effectiveIp,
                        localPort = effectivePort,
                        transport = activeTransport.name,
                        callId = activeSession.callId,
                        cseqNumber = ++activeDialogCseq,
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

    /**
     * Jobs are cancelled before the sockets close, so the receive loop sees its cancellation and
     * does not report an unexpected close.
     */
    fun disconnectSip() {
        callIntelligenceMonitor.stop()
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
        // Dialog credentials are cleared, so the ping and hold paths fall back to the vault
        // afterwards.
        activeCallCredentials = null
        _registrationState.value = SipRegistrationState.Offline
        onRegistrationStateChangedForWidget?.invoke()
        _voicemailMwiState.value = VoicemailMwiState()
        diagnosticLogger.log(DiagnosticCategory.NETWORK, "SIP disconnected")
    }

    /**
     * Logs vault, DNS and audio-device checks, probes the RTP port and STUN, then performs a full
     * re-registration.
     */
    fun runSelfDiagnosticCheck() {
        scope.launch {
            diagnosticLogger.log(DiagnosticCategory.NETWORK, "=== Starting PBX & Audio Self-Check ===")
            val credentials = runCatching { vault.decryptForSession() }.getOrNull()
            if (credentials == null || !credentials.isValidForRegistration()) {
                diagnosticLogger.log(DiagnosticCategory.ERROR, "Self-Check: Vault not provisioned or invalid")
                _callEvents.tryEmit("Configure PBX SIP credentials first, then run Self-Check.")
                return@launch
            }
            val host = credentials.outboundProxy.ifBlank { credentials.sipDomain }.trim()
            diagnosticLogger.log(
                DiagnosticCategory.NETWORK,
                "Self-Check: Vault OK",
                "user=${credentials.sipUsername} host=$host:${credentials.port} transport=${credentials.transport.name}"
            )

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
            // The RTP probe is stopped again unless a call is using the audio engine.
            if (_activeCall.value == null) rtpAudioEngine.stopMedia()

            registerWithCredentials(credentials)
            _callEvents.tryEmit("Self-check complete — inspect Diagnostics in Settings.")
        }
    }

    /**
     * Ends the foreground call: stops timers, vibration and recording, writes the call log,
     * then promotes a held or waiting leg if there is one, otherwise tears the dialog down
     * and returns to idle after a short delay.
     */
    suspend fun finalizeCall(status: CallStatus, reason: String) {
        // callIdToPurge is set only in the branch with no other leg; the move to idle waits one
        // second after the lock is released.
        var callIdToPurge: String? = null
        
        // callMutex is a coroutine Mutex and is not reentrant: code that already holds it must not
        // call finalizeCall, or it suspends forever.
        callMutex.withLock {
            ringTimeoutJob?.cancel()
            referTimeoutJob?.cancel()
            referTimeoutJob = null
            pendingReferTransaction = null
            vibrationHapticsManager.stopAllVibrations()

            // No session means there is nothing to finalize.
            val finalSession = callStateMachine.current().sessionOrNull ?: return

            // Skip call IDs that were already finalized
            if (!finalizedCallIds.add(finalSession.callId)) {
                // add returned false because this Call-ID was already finalized, so a BYE, CANCEL
                // and timeout racing on one call log it only once.
                return
            }
            
            diagnosticLogger.updateMetrics { metrics ->
                metrics.copy(
                    lastCallTeardownReason = reason
                )
            }
            
            diagnosticLogger.log(DiagnosticCategory.SIP, "Finalizing call", "status=$status reason=$reason")
            
            // Recording is stopped and saved; failures are swallowed so teardown continues.
            val stoppedRecording = runCatching { rtpAudioEngine.stopCallRecording() }.getOrNull()
            stoppedRecording?.let { entity ->
                runCatching { callRecordingsRepository.saveRecording(entity) }
            }

            val stats = rtpAudioEngine.stats.value
            val latencyMs = stats.qualityStats.latencyMs
            val jitterMs = rtpAudioEngine.averageJitterForEndedCall()
            
            val endTime = System.currentTimeMillis()
            val connectedAt = finalSession.connectedAtEpochMs
            // Example: a call connected 61.7 s before the end gives 61; one connected 0.2 s gives
            // 1; one that never connected gives 0.
            val durationSeconds = if (connectedAt != null) {
                ((endTime - connectedAt) / 1000L).toInt().coerceAtLeast(1)
            } else {
                0
            }
            
            // An inbound call that ends as MISSED is logged with direction MISSED.
            val finalDirection = if (finalSession.direction == CallDirection.INBOUND && status == CallStatus.MISSED) {
                CallDirection.MISSED
            } else {
                finalSession.direction
            }

            if (finalDirection == CallDirection.MISSED || status == CallStatus.MISSED) {
                vibrationHapticsManager.triggerMissedCallVibration(
                    entitlementManager.isPro.value && currentSettings.vibrationMissedEnabled
                )
                runCatching {
                    PulseNotificationHelper.postMissedCallNotification(
                        context = context,
                        callerName = finalSession.paiDisplayName ?: finalSession.remoteDisplayName,
                        callerNumber = finalSession.remoteNumber.ifBlank { finalSession.remoteUri },
                        remoteUri = finalSession.remoteUri,
                        isPro = entitlementManager.isPro.value
                    )
                }
            }

            runCatching {
                callLogsRepository.recordLocalCall(
                    callId = finalSession.callId,
                    remoteUri = finalSession.remoteUri,
                    remoteDisplayName = finalSession.paiDisplayName ?: finalSession.remoteDisplayName,
                    direction = finalDirection,
                    status = status,
                    startedAtEpochMs = finalSession.startedAtEpochMs,
                    durationSeconds = durationSeconds,
                    codec = finalSession.codec,
                    sipDomain = activeDomain.orEmpty(),
                    paiCnam = finalSession.paiDisplayName ?: "",
                    paiHeaderRaw = finalSession.paiHeaderRaw ?: "",
                    avgLatencyMs = latencyMs,
                    avgJitterMs = jitterMs
                )
            }

            // With a held leg, that leg becomes the foreground call, still on hold, and the user
            // resumes it explicitly.
            val stillHeld = secondaryHeldSlot
            if (stillHeld != null) {
                secondaryHeldSlot = null
                // sweepOrphans false keeps the held leg's telecom connection.
                runCatching { telecomController.disconnectCall(finalSession.callId, false) }
                
                restorePrimaryFromSlot(stillHeld)
                
                // A waiting call stays attached to the restored session.
                val waitingSnapshot = waitingSlot?.let { w ->
                    WaitingIncomingCall(
                        callId = w.session.callId,
                        remoteUri = w.session.remoteUri,
                        remoteDisplayName = w.session.paiDisplayName ?: w.session.remoteDisplayName,
                        remoteNumber = w.session.remoteNumber
                    )
                }

                val restoreActive = stillHeld.session.copy(
                    state = CallLifecycleState.ON_HOLD,
                    isOnHold = true,
                    waitingIncomingCall = waitingSnapshot,
                    heldSecondaryCall = null
                )
                
                rtpAudioEngine.setOnHold(true)
                callStateMachine.switchForegroundToHold(restoreActive)
                _activeCall.value = callStateMachine.current().sessionOrNull
                startOrUpdateActiveCallService()
            } else {
                // With no held leg but a waiting call, the waiting call becomes the foreground
                // ringing call with a fresh 35-second timer.
                val waiting = waitingSlot
                if (waiting != null) {
                    // Promote the waiting incoming call to the foreground as ringing
                    waitingSlot = null
                    waitingRingTimeoutJob?.cancel()
                    waitingRingTimeoutJob = null
                    // Media of the ended call stops, since the promoted call has not been answered
                    // yet.
                    runCatching { rtpAudioEngine.stopMedia() }
                    runCatching { telecomController.disconnectCall(finalSession.callId, false) }

                    restorePrimaryFromSlot(waiting)

                    val ringing = waiting.session.copy(
                        state = CallLifecycleState.INCOMING_RINGING,
                        waitingIncomingCall = null,
                        heldSecondaryCall = null
                    )
                    callStateMachine.switchForegroundToDialing(ringing)
                    _activeCall.value = callStateMachine.current().sessionOrNull
                    startOrUpdateActiveCallService()
                    scheduleIncomingRingTimeout(waiting.session.callId)
                } else {
                    // No other leg: the call is driven to hangup and all per-dialog state is
                    // cleared.
                    val liveEnding = finalSession.copy(
                        state = CallLifecycleState.ENDING,
                        endReason = "Disconnecting...",
                        isMuted = false
                    )
                    // If the state machine refuses the hangup transition, the ending session is
                    // written through updateSession instead.
                    if (!callStateMachine.transitionToHangup(liveEnding, "Disconnecting...")) {
                        callStateMachine.updateSession { liveEnding }
                    }
                    _activeCall.value = callStateMachine.current().sessionOrNull
                    runCatching { rtpAudioEngine.stopMedia() }
                    // This is the only disconnect here with sweepOrphans true, used when no leg
                    // remains.
                    runCatching { telecomController.disconnectCall(finalSession.callId, true) }

                    runCatching { context.stopService(Intent(context, ActiveCallService::class.java)) }

                    // Reset states immediately
                    pendingHoldReInvites.clear()
                    currentInviteRequest = null
                    activeDialogCallId = null
                    activeDialogFrom = ""
                    activeDialogTo = ""
                    activeRemoteContact = ""
                    activeRouteSet = emptyList()
                    activeCallCredentials = null
                    activeCallMediaStarted = false
                    activeRemoteIp = null
                    activeRemoteRtpPort = 0
                    activeLocalSdesCrypto = null
                    activeSrtpContext = null
                    activeSrtpFallbackAttempted = false
                    activeIsConsultativeForTransfer = false

                    // The end reason is stamped on the session that the UI keeps until the move to
                    // idle.
                    val ended = callStateMachine.updateSession { cur -> cur.copy(endReason = reason) }
                    _activeCall.value = ended.sessionOrNull
                    callIdToPurge = finalSession.callId
                }
            }
        }
        
        // Runs after the lock is released; the session returns to idle only if the state machine
        // still confirms this call.
        if (callIdToPurge != null) {
            delay(1000)
            if (callStateMachine.confirmHangupCompleteToIdle(callIdToPurge)) {
                _activeCall.value = null
                // A downgrade deferred during the call runs now, if the tier is still free.
                if (pendingDowngradeAfterCall && !entitlementManager.isPro.value) {
                    pendingDowngradeAfterCall = false
                    applyProDowngradeNow()
                }
            }
        }
    }

    /**
     * The same intent both starts and refreshes the call service; a failure to start is swallowed.
     */
    internal fun startOrUpdateActiveCallService() {
        val serviceIntent = Intent(context, ActiveCallService::class.java)
        serviceIntent.action = "com.example.action.SYNC_CALL_STATE"
        runCatching {
            ContextCompat.startForegroundService(context, serviceIntent)
        }
    }

    /**
     * Voicemail MWI for Pro with an open socket. The subscription is reused while the account URI
     * is unchanged; otherwise a new one is created with its own Call-ID and From tag.
     */
    private fun startMessageSummarySubscription(credentials: SipCredentials) {
        if (!entitlementManager.isPro.value) return
        if (udpSocket == null && streamSocket == null) return
        val requestTarget = credentials.sipUri()
        if (requestTarget.isBlank()) return
        var subscription = messageSummarySubscription
        if (subscription == null || subscription.credentials.sipUri() != requestTarget) {
            subscription = MessageSummarySubscription(
                credentials = credentials,
                callId = "mwi-${UUID.randomUUID()}",
                fromTag = UUID.randomUUID().toString().replace("-", "").take(8),
                requestTarget = requestTarget,
                toHeader = "<$requestTarget>",
                routeSet = emptyList()
            )
            messageSummarySubscription = subscription
        }
        // No SUBSCRIBE is sent while subscribed or while one is pending.
        if (_voicemailMwiState.value.isSubscribed || pendingMessageSummaryCseq != null) return

        _voicemailMwiState.value = _voicemailMwiState.value.copy(
            statusText = "Subscribing to PBX voicemail status"
        )
        sendMessageSummarySubscribe(subscription, expiresSeconds = DEFAULT_MESSAGE_SUMMARY_EXPIRES_SECONDS)
    }

    internal fun sendMessageSummarySubscribe(
        subscription: MessageSummarySubscription,
        expiresSeconds: Int,
        authHeaderName: String? = null,
        authHeaderValue: String? = null
    ) {
        // The identity check drops sends for a subscription that has been replaced or cleared, and
        // the free tier sends nothing.
        if (messageSummarySubscription !== subscription || !entitlementManager.isPro.value) return
        messageSummaryTimeoutJob?.cancel()
        // Each send, including auth retries and refreshes, takes the next CSeq and records it as
        // the one the response must carry.
        subscription.cseq += 1
        val cseq = subscription.cseq
        pendingMessageSummaryCseq = cseq

        val advertisedIp = natMappedIp ?: localIp
        val advertisedPort = natMappedPort ?: localPort
        val message = SipMessageParser.buildMessageSummarySubscribe(
            requestTarget = subscription.requestTarget,
            domain = subscription.credentials.sipDomain,
            username = subscription.credentials.sipUsername,
            displayName = subscription.credentials.displayName,
            ip = localIp,
            port = localPort,
            externalIp = advertisedIp,
            externalPort = advertisedPort,
            transport = activeTransport.name,
            callId = subscription.callId,
            cseq = cseq,
            fromTag = subscription.fromTag,
            expiresSeconds = expiresSeconds,
            toHeader = subscription.toHeader,
            routeSet = subscription.routeSet,
            authHeaderName = authHeaderName,
            authHeaderValue = authHeaderValue
        )

        // Give up on this SUBSCRIBE if the PBX has not answered within 10 seconds.
        messageSummaryTimeoutJob = scope.launch {
            // The timeout acts only if the same subscription and CSeq are still pending after 10
            // seconds.
            delay(MESSAGE_SUMMARY_RESPONSE_TIMEOUT_MS)
            if (messageSummarySubscription === subscription && pendingMessageSummaryCseq == cseq) {
                pendingMessageSummaryCseq = null
                _voicemailMwiState.value = _voicemailMwiState.value.copy(
                    isSubscribed = false,
                    statusText = "No response to PBX voicemail subscription"
                )
                diagnosticLogger.log(
                    DiagnosticCategory.ERROR,
                    "Voicemail MWI SUBSCRIBE timed out",
                    "target=${subscription.requestTarget}"
                )
            }
        }

        // A failed send cancels the timer and clears the pending CSeq at once.
        if (!sendRawSip(message)) {
            messageSummaryTimeoutJob?.cancel()
            pendingMessageSummaryCseq = null
            _voicemailMwiState.value = _voicemailMwiState.value.copy(
                isSubscribed = false,
                statusText = "Voicemail subscription could not be sent"
            )
        }
    }

    private fun handleMessageSummarySubscribeResponse(msg: ParsedSipMessage, code: Int, cseqNumber: Int?) {
        val subscription = messageSummarySubscription ?: return
        // Matched by Call-ID and the pending CSeq; stale responses are ignored.
        if (msg.callId != subscription.callId || cseqNumber == null || cseqNumber != pendingMessageSummaryCseq) return
        messageSummaryTimeoutJob?.cancel()

        when (code) {
            in 200..299 -> {
                // The 2xx fixes the dialog: To gains the notifier's tag, the Contact becomes the
                // request target, and Record-Route is reversed into the route set.
                msg.to.takeIf { it.isNotBlank() }?.let { subscription.toHeader = it }
                SipMessageParser.extractContactUri(msg.contact).takeIf { it.isNotBlank() }
                    ?.let { subscription.requestTarget = it }
                if (msg.recordRouteHeaders.isNotEmpty()) {
                    subscription.routeSet = msg.recordRouteHeaders.reversed()
                }
                subscription.authRetries = 0
                // A positive Expires is used as given ('600' gives 600); a missing, invalid or
                // zero value falls back to 3600.
                messageSummaryExpiresSeconds = msg.header("Expires")?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: DEFAULT_MESSAGE_SUMMARY_EXPIRES_SECONDS
                pendingMessageSummaryCseq = null
                _voicemailMwiState.value = _voicemailMwiState.value.copy(
                    isSubscribed = true,
                    statusText = "Subscribed; waiting for PBX message status"
                )
                scheduleMessageSummaryRefresh(subscription)
            }
            // Two authenticated retries are allowed; a third challenge gives up.
            401, 407 -> {
                if (subscription.authRetries >= 2) {
                    pendingMessageSummaryCseq = null
                    _voicemailMwiState.value = _voicemailMwiState.value.copy(
                        isSubscribed = false,
                        statusText = "PBX rejected voicemail subscription authentication"
                    )
                    return
                }
                val challenge = SipMessageParser.parseDigestChallenge(msg)
                if (challenge == null) {
                    pendingMessageSummaryCseq = null
                    _voicemailMwiState.value = _voicemailMwiState.value.copy(
                        isSubscribed = false,
                        statusText = "PBX sent an invalid voicemail authentication challenge"
                    )
                    return
                }
                subscription.authRetries += 1
                val authHeader = SipMessageParser.buildDigestHeaderValue(
                    username = subscription.credentials.effectiveAuthId(),
                    password = subscription.credentials.sipPassword,
                    method = "SUBSCRIBE",
                    uri = subscription.requestTarget,
                    challenge = challenge
                )
                sendMessageSummarySubscribe(
                    subscription = subscription,
                    expiresSeconds = messageSummaryExpiresSeconds,
                    authHeaderName = if (challenge.isProxy) "Proxy-Authorization" else "Authorization",
                    authHeaderValue = authHeader
                )
            }
            else -> {
                pendingMessageSummaryCseq = null
                subscription.authRetries = 0
                _voicemailMwiState.value = _voicemailMwiState.value.copy(
                    isSubscribed = false,
                    statusText = "PBX rejected voicemail monitoring (${code} ${msg.statusReason.orEmpty()})".trim()
                )
                diagnosticLogger.log(
                    DiagnosticCategory.ERROR,
                    "Voicemail MWI SUBSCRIBE rejected",
                    "SIP $code ${msg.statusReason.orEmpty()}"
                )
            }
        }
    }

    private fun scheduleMessageSummaryRefresh(subscription: MessageSummarySubscription) {
        messageSummaryRefreshJob?.cancel()
        // Refresh at 80% of the granted expiry, kept between 1 second and 40 minutes.
        val refreshDelayMs = (messageSummaryExpiresSeconds * 800L)
            .coerceAtMost(40 * 60_000L)
            .coerceAtLeast(1_000L)
        // Example: 3600 s gives 2,880,000 ms, capped at 2,400,000 ms; 600 s gives 480,000 ms; 1 s
        // gives 800 ms, raised to 1,000.
        messageSummaryRefreshJob = scope.launch {
            delay(refreshDelayMs)
            // Refreshes only if the subscription is still the current one and still subscribed.
            if (messageSummarySubscription === subscription && _voicemailMwiState.value.isSubscribed) {
                sendMessageSummarySubscribe(subscription, messageSummaryExpiresSeconds)
            }
        }
    }

    private fun handleMessageSummaryNotify(msg: ParsedSipMessage) {
        // Only message-summary NOTIFYs are handled here; refer ones go to handleReferNotify.
        val eventHeader = msg.header("Event")?.substringBefore(';')?.trim().orEmpty()
        if (!eventHeader.equals("message-summary", ignoreCase = true)) return
        val subscription = messageSummarySubscription
        if (subscription == null || msg.callId.isBlank() || msg.callId != subscription.callId) {
            diagnosticLogger.log(
                DiagnosticCategory.SIP,
                "Ignored voicemail NOTIFY for unrelated dialog",
                msg.callId.take(12)
            )
            return
        }
        // An unreadable body keeps the old counts and changes only the status text.
        val summary = SipMessageParser.parseMessageSummary(msg.body)
        if (summary == null) {
            _voicemailMwiState.value = _voicemailMwiState.value.copy(
                statusText = "PBX sent an unreadable voicemail status"
            )
            diagnosticLogger.log(DiagnosticCategory.ERROR, "Invalid message-summary NOTIFY body")
            return
        }

        // Status text priority: a count of new messages first, then the waiting flag.
        val statusText = when {
            summary.newVoiceMessages > 0 -> "${summary.newVoiceMessages} new voicemail message(s)"
            summary.messagesWaiting -> "Voicemail is waiting"
            else -> "No new voicemail"
        }
        // isSubscribed stays true unless Subscription-State says 'terminated'; a missing header
        // counts as subscribed. Termination also cancels the refresh timer below.
        _voicemailMwiState.value = VoicemailMwiState(
            isSubscribed = msg.header("Subscription-State")
                ?.substringBefore(';')
                ?.equals("terminated", ignoreCase = true) != true,
            statusText = statusText,
            messagesWaiting = summary.messagesWaiting,
            newMessages = summary.newVoiceMessages,
            oldMessages = summary.oldVoiceMessages
        )
        if (!_voicemailMwiState.value.isSubscribed) {
            messageSummaryRefreshJob?.cancel()
        }
        diagnosticLogger.log(
            DiagnosticCategory.SIP,
            "Voicemail MWI updated",
            "new=${summary.newVoiceMessages} old=${summary.oldVoiceMessages} waiting=${summary.messagesWaiting}"
        )
    }

    /**
     * Builds a REGISTER on the fixed registration Call-ID with the next CSeq and a 300-second
     * Expires. The send time is stamped first so the pending-response checks see it.
     */
    private fun sendRegisterPacket(
        credentials: SipCredentials,
        authHeaderName: String?,
        authHeaderValue: String?
    ) {
        lastRegSentAtMs = System.currentTimeMillis()
        val advertisedIp = natMappedIp ?: localIp
        val advertisedPort = natMappedPort ?: localPort
        val registerMessage = SipMessageParser.buildRegister(
            domain = credentials.sipDomain,
            username = credentials.sipUsername,
            displayName = credentials.displayName,
            localIp = localIp,
            localPort = localPort,
            transport = activeTransport.name,
            callId = regCallId,
            cseq = regCseq++,
            fromTag = regFromTag,
            expires = 300,
            authHeaderName = authHeaderName,
            authHeaderValue = authHeaderValue,
            contactIp = advertisedIp,
            contactPort = advertisedPort
        )
        sendRawSip(registerMessage)
    }

    private fun finalizeCallSnapshot(
        status: CallStatus,
        reason: String,
        snapshot: DiagnosticSnapshot
    ): DiagnosticSnapshot {
        return snapshot.copy(lastCallTeardownReason = "$status: $reason")
    }

    private fun keepEndingSession(endingSession: ActiveCallSession, session: ActiveCallSession): ActiveCallSession {
        return endingSession
    }

    private fun endedSession(reason: String, session: ActiveCallSession): ActiveCallSession {
        return session.copy(
            state = CallLifecycleState.ENDED,
            endReason = reason
        )
    }

    /**
     * Applies only when a session exists; the change goes through the state machine and the call
     * service is refreshed.
     */
    private fun updateCallState(newState: CallLifecycleState) {
        callStateMachine.current().sessionOrNull ?: return
        val newSession = callStateMachine.updateSession {
            it.copy(state = newState)
        }.sessionOrNull
        _activeCall.value = newSession
        startOrUpdateActiveCallService()
    }

    /**
     * Sends one OPTIONS: inside the dialog during a connected call that has a tagged dialog and a
     * known Contact, otherwise to the account's AOR. Returns false when a ping is already pending
     * or the send fails.
     */
    private fun sendOptionsPingPacket(credentials: SipCredentials): Boolean {
        if (pendingOptionsTransaction != null) {
            diagnosticLogger.updateMetrics {
                it.copy(lastOptionsStatus = "Previous OPTIONS response still pending")
            }
            return false
        }

        val contactIp = natMappedIp ?: localIp
        val contactPort = natMappedPort ?: localPort
        val currentState = callStateMachine.current()
        // Within an established dialog the ping targets the remote contact; otherwise the account's AOR.
        val inDialogContext = (currentState is CallState.Active || currentState is CallState.Hold) &&
            !activeDialogCallId.isNullOrBlank() &&
            activeDialogTo.contains("tag=", ignoreCase = true) &&
            activeRemoteContact.isNotBlank()

        val requestCallId: String
        val requestCseq: Int
        // In-dialog pings use the call's Call-ID and the next dialog CSeq, so the response is
        // matched against those values.
        val message = if (inDialogContext) {
            requestCallId = activeDialogCallId!!
            activeDialogCseq += 1
            requestCseq = activeDialogCseq
            SipMessageParser.buildOptionsPing(
                targetUri = activeRemoteContact,
                domain = credentials.sipDomain,
                username = credentials.sipUsername,
                displayName = credentials.displayName,
                localIp = contactIp,
                localPort = contactPort,
                transport = activeTransport.name,
                callId = requestCallId,
                cseq = requestCseq,
                contactIp = contactIp,
                contactPort = contactPort,
                fromHeaderOverride = activeDialogFrom,
                toHeaderOverride = activeDialogTo,
                routeSet = activeRouteSet
            )
        } else {
            // Out-of-dialog pings reuse optionsCallId with the next options CSeq.
            requestCallId = optionsCallId
            requestCseq = optionsCseq
            optionsCseq += 1
            SipMessageParser.buildOptionsPing(
                targetUri = credentials.sipUri(),
                domain = credentials.sipDomain,
                username = credentials.sipUsername,
                displayName = credentials.displayName,
                localIp = localIp,
                localPort = localPort,
                transport = activeTransport.name,
                callId = requestCallId,
                cseq = requestCseq,
                contactIp = contactIp,
                contactPort = contactPort
            )
        }
        val transaction = PendingOptionsTransaction(
            callId = requestCallId,
            cseq = requestCseq,
            sentAtEpochMs = System.currentTimeMillis()
        )
        // The old timeout is cancelled before the new transaction becomes the pending one.
        optionsResponseTimeoutJob?.cancel()
        pendingOptionsTransaction = transaction
        diagnosticLogger.updateMetrics {
            it.copy(lastOptionsStatus = if (inDialogContext) "In-dialog OPTIONS sent..." else "AOR OPTIONS sent...")
        }

        if (!sendRawSip(message)) {
            pendingOptionsTransaction = null
            diagnosticLogger.updateMetrics {
                it.copy(lastOptionsStatus = "OPTIONS not sent: SIP transport unavailable")
            }
            return false
        }

        // Give up on the transaction if no response has cleared it within 8 seconds.
        optionsResponseTimeoutJob = scope.launch {
            delay(OPTIONS_RESPONSE_TIMEOUT_MS)
            // Acts only if this transaction is still the pending one.
            if (pendingOptionsTransaction != transaction) return@launch
            pendingOptionsTransaction = null
            diagnosticLogger.updateMetrics {
                it.copy(lastOptionsStatus = "No OPTIONS response after 8s")
            }
            diagnosticLogger.log(
                DiagnosticCategory.ERROR,
                "OPTIONS response timed out",
                "Call-ID=${transaction.callId.take(12)} CSeq=${transaction.cseq}"
            )
        }
        return true
    }

    /**
     * Sends an INVITE for the primary dialog with a fresh CSeq and branch. The SDP offers the
     * tier's codecs and, for Pro when SRTP has not been given up, an SDES key that is kept for the
     * call.
     */
    internal fun sendInvitePacket(
        credentials: SipCredentials,
        targetUri: String,
        authHeaderName: String?,
        authHeaderValue: String?
    ) {
        val localRtpPort = rtpAudioEngine.preparePort()
        val stunEndpoint = rtpAudioEngine.discoverStunEndpoint(credentials.stunServer)
        val advertisedRtpIp = stunEndpoint?.publicIp ?: natMappedIp ?: localIp
        val advertisedRtpPort = stunEndpoint?.publicPort ?: localRtpPort
        val contactIp = natMappedIp ?: localIp
        val contactPort = natMappedPort ?: localPort
        diagnosticLogger.updateMetrics {
            it.copy(lastLocalSdpTarget = "$advertisedRtpIp:$advertisedRtpPort")
        }
        // The same key is reused across auth retries; a fallback or the free tier clears it.
        val offerSdes = if (entitlementManager.isPro.value && !activeSrtpFallbackAttempted) {
            activeLocalSdesCrypto ?: SdesCryptoAttribute.generate().also { activeLocalSdesCrypto = it }
        } else {
            activeLocalSdesCrypto = null
            null
        }
        activeInviteCseq = nextDialogCseq()
        activeInviteBranch = "z9hG4bK${UUID.randomUUID().toString().replace("-", "").take(12)}"
        // With no dialog Call-ID a random one is used, and it is not stored here.
        val callId = activeDialogCallId ?: UUID.randomUUID().toString()
        // Reuses the tag from the stored local header, so a retry keeps the same From tag.
        val fromTag = activeDialogFrom.substringAfter("tag=")
        val message = SipMessageParser.buildInvite(
            targetUri = targetUri,
            domain = credentials.sipDomain,
            username = credentials.sipUsername,
            displayName = credentials.displayName,
            viaIp = contactIp,
            viaPort = contactPort,
            rtpIp = advertisedRtpIp,
            rtpPort = advertisedRtpPort,
            transport = activeTransport.name,
            callId = callId,
            cseq = activeInviteCseq,
            fromTag = fromTag,
            viaBranch = activeInviteBranch,
            codecs = effectiveCodecList(),
            authHeaderName = authHeaderName,
            authHeaderValue = authHeaderValue,
            sdesCrypto = offerSdes
        )
        sendRawSip(message)
    }

    /**
     * Single send path. It returns true once the payload is handed to the socket and false on any
     * failure, which is logged; callers decide whether to roll back.
     */
    internal fun sendRawSip(payload: String, logTrace: Boolean = true): Boolean {
        if (logTrace) {
            diagnosticLogger.log(
                category = DiagnosticCategory.SIP,
                title = "TX: ${payload.lineSequence().firstOrNull().orEmpty().trim()}",
                detail = "transport=${activeTransport.name}"
            )
        }
        return try {
            // Encoded as UTF-8, the same charset the receive loop decodes with.
            val payloadBytes = payload.toByteArray()
            if (activeTransport == SipTransport.UDP) {
                val udp = udpSocket ?: throw IllegalStateException("UDP SIP socket is unavailable")
                // No address is set: the UDP socket is expected to be connected to the registrar.
                val datagram = DatagramPacket(payloadBytes, payloadBytes.size)
                udp.send(datagram)
            } else {
                // TCP and TLS share the stream output; flush pushes the whole message out.
                val output = streamOutput ?: throw IllegalStateException("SIP stream output is unavailable")
                output.write(payloadBytes)
                output.flush()
            }
            true
        } catch (err: Exception) {
            diagnosticLogger.log(
                category = DiagnosticCategory.ERROR,
                title = "SIP TX failed",
                detail = err.message ?: "Socket write error"
            )
            false
        }
    }

    /**
     * Each close is guarded, then all references are nulled so the send and liveness checks see no
     * socket.
     */
    private fun closeTransportSockets() {
        runCatching { udpSocket?.close() }
        runCatching { streamOutput?.close() }
        runCatching { streamSocket?.close() }
        udpSocket = null
        streamOutput = null
        streamSocket = null
    }

    /**
     * Picks the first IPv4 address on an up, non-loopback interface; with none, or on error, it
     * returns the loopback string.
     */
    private fun resolveLocalIpAddress(): String {
        return runCatching {
            java.net.NetworkInterface.getNetworkInterfaces()
                ?.toList()
                .orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                ?.hostAddress
                ?: "127.0.0.1"
        }.getOrDefault("127.0.0.1")
    }

    /**
     * Label of the form '<sdpName> / <rate>': 48kHz for Opus, 16kHz for G722, 8kHz for every other
     * codec.
     */
    internal fun formatCodecLabel(codec: AudioCodec): String {
        val sampleRate = when (codec) {
            AudioCodec.OPUS -> "48kHz"
            AudioCodec.G722 -> "16kHz"
            else -> "8kHz"
        }
        return "${codec.sdpName} / $sampleRate"
    }
}

/**
 * Declines the ringing waiting call with 603 on its own dialog, then clears its slot as declined.
 */
internal fun rejectWaitingSlot(slot: SipDialogSlot, engine: SipEngine) {
    // 603 is sent only when the slot has its INVITE and credentials; the slot is dismissed as
    // DECLINED in either case.
    val invite = slot.inviteRequest
    val credentials = slot.credentials
    if (invite != null && credentials != null) {
        engine.sendRawSip(
            SipMessageParser.buildResponse(
                request = invite,
                statusCode = 603,
                reason = "Decline",
                localIp = engine.natMappedIp ?: engine.localIp,
                localPort = engine.natMappedPort ?: engine.localPort,
                username = credentials.sipUsername,
                transportType = engine.activeTransport.name,
                toHeaderOverride = slot.dialogFrom
            )
        )
    }
    engine.dismissWaitingSlot(CallStatus.DECLINED)
}
