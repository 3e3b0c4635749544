package com.example.sip

import android.content.Context
import com.example.data.repository.CallLogsRepository
import com.example.data.repository.CallRecordingsRepository
import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.AudioCodec
import com.example.domain.model.BatterySnapshot
import com.example.domain.model.CallIntelligenceSnapshot
import com.example.domain.model.CallState
import com.example.domain.model.CallStateMachine
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipRegistrationState
import com.example.domain.model.SipTransport
import com.example.domain.model.VoicemailMwiState
import com.example.entitlement.EntitlementManager
import com.example.security.AppSettingsPreferences
import com.example.security.SipCredentialVault
import com.example.service.BatteryPowerMonitor
import com.example.service.CallIntelligenceMonitor
import com.example.service.VibrationHapticsManager
import com.example.telecom.VoipTelecomController
import java.io.OutputStream
import java.net.DatagramSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Keeps the signalling transport, registration, OPTIONS, message-summary and dialog state in one
 * object; only the fields marked Volatile or Concurrent are built for use across threads.
 */
class SipEngine(
    private val context: Context,
    private val vault: SipCredentialVault,
    private val callLogsRepository: CallLogsRepository,
    private val callRecordingsRepository: CallRecordingsRepository,
    private val telecomController: VoipTelecomController,
    private val diagnosticLogger: DiagnosticLogger,
    private val appSettingsPreferences: AppSettingsPreferences,
    private val batteryPowerMonitor: BatteryPowerMonitor,
    private val callIntelligenceMonitor: CallIntelligenceMonitor,
    private val vibrationHapticsManager: VibrationHapticsManager,
    private val entitlementManager: EntitlementManager,
    private val isAppInForeground: () -> Boolean,
    private val scope: CoroutineScope,
    private val rtpAudioEngine: RtpAudioEngine,
) {
    /**
     * Timeouts are in milliseconds: 15 s for REGISTER, 8 s for OPTIONS and 10 s for the message
     * summary response.
     */
    companion object {
        private const val REGISTRATION_RESPONSE_TIMEOUT_MS = 15_000L
        private const val OPTIONS_RESPONSE_TIMEOUT_MS = 8_000L
        /**
         * This one is in seconds, not milliseconds like the timeouts above: 3_600 is one hour.
         */
        private const val DEFAULT_MESSAGE_SUMMARY_EXPIRES_SECONDS = 3_600
        private const val MESSAGE_SUMMARY_RESPONSE_TIMEOUT_MS = 10_000L
    }

    /**
     * StateFlow keeps only the latest value and skips assignments equal to the current one, so
     * collectors can miss intermediate registration states.
     */
    private val _registrationState = MutableStateFlow<SipRegistrationState>(SipRegistrationState.Unregistered)
    val registrationState: StateFlow<SipRegistrationState> = _registrationState

    private var messageSummaryExpiresSeconds: Int = DEFAULT_MESSAGE_SUMMARY_EXPIRES_SECONDS
    private var messageSummarySubscription: MessageSummarySubscription? = null
    private val _voicemailMwiState = MutableStateFlow(VoicemailMwiState())
    val voicemailMwiState: StateFlow<VoicemailMwiState> = _voicemailMwiState

    val callStateMachine = CallStateMachine()
    val callState: StateFlow<CallState> = callStateMachine.state

    /**
     * These expose the monitors' own flows, assigned once at construction, so collectors observe
     * the monitors directly.
     */
    val batteryState: StateFlow<BatterySnapshot> = batteryPowerMonitor.state

    val callIntelligenceState: StateFlow<CallIntelligenceSnapshot> = callIntelligenceMonitor.snapshot

    private val _activeCall = MutableStateFlow<ActiveCallSession?>(null)
    val activeCall: StateFlow<ActiveCallSession?> = _activeCall

    /**
     * One-shot UI events emitted by the engine, kept separate from [activeCall]
     * so transient messages don't overwrite the live call snapshot.
     */
    private val _callEvents = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * No replay is configured, so an event emitted while nothing collects is dropped, and a late
     * subscriber never sees earlier messages. Up to 4 events can wait for a slow collector before
     * tryEmit fails.
     */
    val callEvents: SharedFlow<String> = _callEvents

    private val _isStandbyServiceActive = MutableStateFlow(false)
    val isStandbyServiceActive: StateFlow<Boolean> = _isStandbyServiceActive

    // Cached copy of the persisted [AppFeatureSettings].
    @Volatile
    private var currentSettings: AppFeatureSettings = AppFeatureSettings.Default

    // Lock used to serialize call-control state transitions
    private val callMutex = Mutex()

    /** Serialises registration flows. */
    private val registrationMutex = Mutex()

    /** Guards CSeq allocation for outgoing requests. */
    private val cseqLock = Any()

    /** Call IDs that have already been finalised. */
    private val finalizedCallIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * ConcurrentHashMap rejects null keys and values, so every pending BYE needs a non-null call
     * ID and transaction.
     */
    private val pendingByeTransactions = ConcurrentHashMap<String, PendingByeTransaction>()

    /**
     * Starts at 0; AtomicLong lets threads update it without a lock.
     */
    private val holdSdpVersionCounter = AtomicLong()

    /**
     * Volatile only publishes the latest reference to other threads; a read followed by a write of
     * this slot is not atomic.
     */
    @Volatile
    private var waitingSlot: SipDialogSlot? = null

    /** Secondary held dialog. */
    @Volatile
    private var secondaryHeldSlot: SipDialogSlot? = null

    /** Ring timeout for the waiting slot. */
    private var waitingRingTimeoutJob: Job? = null

    /** INVITE request for the active call. */
    var currentInviteRequest: ParsedSipMessage? = null

    /** Callback so the home screen widget can refresh on registration state changes. */
    @Volatile
    private var onRegistrationStateChangedForWidget: (() -> Unit)? = null

    // Tracking to correlate original registration with auth challenge
    private var regCallId: String? = null
    private var regFromTag: String? = null
    private var regCseq: Int = 0
    /**
     * Volatile also makes reads and writes of this 64-bit Long atomic on the JVM, so a reader on
     * another thread never sees a half-written timestamp.
     */
    @Volatile
    private var lastRegSentAtMs: Long = 0L

    private var optionsCallId: String? = null
    private var optionsCseq: Int = 0

    /** Remote signaling peer of the open transport. */
    var activeDomain: String? = null
        /**
         * Only this class can change the peer fields; outside code can read them only.
         */
        private set
    var activePort: Int = 0
        private set
    var activeTransport: SipTransport? = null
        private set

    private var listenerJob: Job? = null
    private var keepaliveJob: Job? = null
    private var optionsPingJob: Job? = null
    private var optionsResponseTimeoutJob: Job? = null
    private var connectivityCallbackJob: Job? = null
    private var messageSummaryRefreshJob: Job? = null
    private var messageSummaryTimeoutJob: Job? = null
    private var pendingOptionsTransaction: PendingOptionsTransaction? = null
    private var pendingMessageSummaryCseq: Int? = null
    private var streamSocket: Socket? = null
    private var streamOutput: OutputStream? = null
    private var udpSocket: DatagramSocket? = null
    @Volatile
    private var lastObservedNetworkHandle: Long? = null
    private var localIp: String? = null
    private var localPort: Int = 0
    private var ringTimeoutJob: Job? = null
    private var referTimeoutJob: Job? = null
    @Volatile
    private var pendingReferTransaction: PendingReferTransaction? = null
    @Volatile
    private var pendingDowngradeAfterCall: Boolean = false
    /**
     * Same rule here: keys are Int and neither keys nor values may be null.
     */
    private val pendingHoldReInvites = ConcurrentHashMap<Int, PendingHoldReInvite>()
    private var activeDialogFrom: String? = null
    private var activeDialogTo: String? = null
    private var activeDialogCallId: String? = null
    private var activeDialogCseq: Int = 0
    private var activeInviteCseq: Int = 0
    private var activeInviteBranch: String? = null
    private var activeRouteSet: List<String> = emptyList()
    private var activeRemoteContact: String? = null
    private var activeNegotiatedCodec: AudioCodec? = null
    private var activeTelephoneEventPt: Int = 0
    private var activeSrtpContext: SrtpSessionContext? = null
    private var activeLocalSdesCrypto: SdesCryptoAttribute? = null
    private var activeCallCredentials: SipCredentials? = null
    private var activeSrtpFallbackAttempted: Boolean = false
    private var natMappedIp: String? = null
    private var natMappedPort: Int? = null
    /**
     * Unlike the fields around it, this is publicly writable, so code outside the engine can
     * change it.
     */
    var activeCallMediaStarted: Boolean = false

    private var activeIsConsultativeForTransfer: Boolean = false
    private var activeRemoteIp: String? = null
    private var activeRemoteRtpPort: Int = 0
    private var activeNegotiatedPt: Int = 0
    var activeAuthRetries: Int = 0
}
