package com.example.sip

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.example.data.repository.CallLogsRepository
import com.example.data.repository.CallRecordingsRepository
import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AppFeatureSettings
import com.example.domain.model.AudioCodec
import com.example.domain.model.AudioRoute
import com.example.domain.model.BatterySnapshot
import com.example.domain.model.CallIntelligenceSnapshot
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.CallState
import com.example.domain.model.CallStateMachine
import com.example.domain.model.SipRegistrationState
import com.example.domain.model.SipTransport
import com.example.domain.model.VoicemailMwiState
import com.example.entitlement.EntitlementManager
import com.example.security.AppSettingsPreferences
import com.example.security.SipCredentialVault
import com.example.service.BatteryPowerMonitor
import com.example.service.CallIntelligenceMonitor
import com.example.service.SipKeepaliveService
import com.example.service.VibrationHapticsManager
import com.example.telecom.VoipTelecomController
import java.net.DatagramSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SipEngine(
    private val context: Context,
    private val vault: SipCredentialVault,
    private val repository: CallLogsRepository,
    private val recordingsRepository: CallRecordingsRepository,
    val telecomController: VoipTelecomController,
    val diagnosticLogger: DiagnosticLogger,
    private val appSettingsPreferences: AppSettingsPreferences,
    private val batteryPowerMonitor: BatteryPowerMonitor,
    private val callIntelligenceMonitor: CallIntelligenceMonitor,
    private val hapticsManager: VibrationHapticsManager,
    private val entitlementManager: EntitlementManager,
    private val enableBackgroundUi: () -> Boolean = { true }
) {
    // SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val rtpAudioEngine = RtpAudioEngine(callStatsCollector = CallStatsCollector(diagnosticLogger))

    val batteryState: StateFlow<BatterySnapshot> = batteryPowerMonitor.batteryState
    val callIntelligenceState: StateFlow<CallIntelligenceSnapshot> = callIntelligenceMonitor.snapshot

    // This is read across threads, so @Volatile makes each read see the latest assigned settings.
    @Volatile
    private var currentSettings: AppFeatureSettings = appSettingsPreferences.settingsFlow.value

    private val _registrationState = MutableStateFlow<SipRegistrationState>(SipRegistrationState.Idle)
    val registrationState: StateFlow<SipRegistrationState> = _registrationState.asStateFlow()

    @Volatile
    private var lastRegSentAtMs: Long = 0L

    @Volatile
    var onRegistrationStateChangedForWidget: (() -> Unit)? = null

    private val _voicemailMwiState = MutableStateFlow(VoicemailMwiState())
    val voicemailMwiState: StateFlow<VoicemailMwiState> = _voicemailMwiState.asStateFlow()

    private val callStateMachine = CallStateMachine()

    val callState: StateFlow<CallState> = MutableStateFlow<CallState>(CallState.Idle).apply {
        scope.launch {
            callStateMachine.sessions.collect { sessions ->
                val mapped = when {
                    sessions.isEmpty() -> CallState.Idle
                    sessions.size > 1 -> CallState.Conferencing(sessions)
                    else -> when (sessions[0].state) {
                        CallLifecycleState.INCOMING -> CallState.IncomingRinging(sessions[0])
                        CallLifecycleState.OUTGOING_DIALING -> CallState.OutgoingDialing(sessions[0])
                        CallLifecycleState.ACTIVE -> CallState.CallActive(sessions[0])
                        CallLifecycleState.ON_HOLD -> CallState.CallOnHold(sessions[0])
                        CallLifecycleState.DISCONNECTED -> CallState.Idle
                    }
                }
                this@apply.value = mapped
            }
        }
    }

    private val _activeCall = MutableStateFlow<ActiveCallSession?>(null)
    val activeCall: StateFlow<ActiveCallSession?> = _activeCall.asStateFlow()

    init {
        // Mirror audio route and device changes into the active call session.
        rtpAudioEngine.onAudioRouteChanged = { route, outputs, selectedOut, mics, selectedMic, scoState, btName, btPermGranted ->
            if (_activeCall.value != null) {
                // The session is updated only while a call is active, so route callbacks with no
                // call leave the state untouched.
                _activeCall.value = callStateMachine.updateSession {
                    it.copy(
                        isSpeakerOn = route == AudioRoute.SPEAKER,
                        audioRoute = route,
                        availableOutputs = outputs,
                        selectedOutputDeviceId = selectedOut ?: it.selectedOutputDeviceId,
                        availableMics = mics,
                        selectedMicDeviceId = selectedMic ?: it.selectedMicDeviceId,
                        bluetoothScoState = scoState,
                        bluetoothDeviceName = btName,
                        bluetoothPermissionGranted = btPermGranted
                    )
                }.sessionOrNull
            }
        }
    }

    private val _callEvents = MutableSharedFlow<String>()
    val callEvents: SharedFlow<String> = _callEvents.asSharedFlow()

    private val _isStandbyServiceActive = MutableStateFlow(false)
    val isStandbyServiceActive: StateFlow<Boolean> = _isStandbyServiceActive.asStateFlow()

    private var activeTransport: SipTransport = SipTransport.TCP
    private var streamSocket: Socket? = null
    private var udpSocket: DatagramSocket? = null

    private val cseqLock = Any()

    private var activeDialogCseq = 0

    // Increments happen under the lock, so concurrent requests never share a CSeq. The first value
    // returned is 1.
    private fun nextDialogCseq(): Int = synchronized(cseqLock) { ++activeDialogCseq }

    // Manual DND applies on every tier, but the schedule is honoured only for Pro.
    private val isEffectiveDndForTier: Boolean
        get() = currentSettings.dndEnabled ||
            (entitlementManager.isPro.value && currentSettings.dndSchedule.isActiveNow())

    private fun effectiveCodecList(): List<AudioCodec> {
        val isPro = entitlementManager.isPro.value
        // Opus is dropped on devices that cannot run it, whatever the tier.
        val base = EntitlementManager
            .filterCodecsForTier(currentSettings.selectedCodecs, isPro)
            .filter { it != AudioCodec.OPUS || OpusCodecSession.isSupportedOnDevice() }
        // Battery-driven codec narrowing applies only to Pro users while the monitor reports an
        // active downgrade.
        if (
            !isPro ||
            !batteryPowerMonitor.batteryState.value.smartBatteryDowngradeActive
        ) {
            return base
        }
        val narrowed = base.filter { it in AudioCodec.smartBatterySelection }
        // If the battery narrowing removes every codec, PCMU and PCMA are offered so the list is
        // never empty here.
        return if (narrowed.isNotEmpty()) narrowed else listOf(AudioCodec.PCMU, AudioCodec.PCMA)
    }

    fun triggerNetworkProbeNow() {
        if (!entitlementManager.isPro.value) {
            _callEvents.tryEmit("Call Intelligence probes require PulseSIP Pro.")
            return
        }
        scope.launch { callIntelligenceMonitor.evaluateNow() }
    }

    fun toggleInCallRecording() {
        if (!entitlementManager.isPro.value) {
            _callEvents.tryEmit("Call Recording requires PulseSIP Pro.")
            return
        }
        val session = _activeCall.value ?: return
        // Recording can only be toggled for a call that is active or on hold.
        if (
            session.state != CallLifecycleState.ACTIVE &&
            session.state != CallLifecycleState.ON_HOLD
        ) {
            return
        }
        scope.launch { toggleRecordingFor(session, this@SipEngine) }
    }

    internal fun startRecordingForSession(session: ActiveCallSession) {
        if (!entitlementManager.isPro.value) {
            return
        }
        // The PAI display name takes priority, and the remote URI stands in when the number is
        // blank.
        val name = session.paiDisplayName ?: session.remoteDisplayName
        val destination = session.remoteNumber.ifBlank { session.remoteUri }
        val path = rtpAudioEngine.startCallRecording(
            callId = session.callId,
            displayName = name,
            destinationLabel = destination
        )
        // When recording did not start, the session is left unchanged and no event is sent.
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

    fun startBackgroundStandbyService(forceRefresh: Boolean = false) {
        if (!entitlementManager.isPro.value) {
            _isStandbyServiceActive.value = false
            diagnosticLogger.log(DiagnosticCategory.NETWORK, "Skipped Always-On standby (Free Tier)")
            return
        }
        // Repeated calls are ignored while standby is already running, unless forceRefresh is set.
        if (_isStandbyServiceActive.value && !forceRefresh) {
            return
        }
        val intent = Intent(context, SipKeepaliveService::class.java).apply {
            action = "com.example.action.START_STANDBY"
        }
        // startForegroundService can throw when the OS refuses a foreground start. Any failure is
        // recorded as inactive and logged as deferred.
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

    fun stopBackgroundStandbyService() {
        val intent = Intent(context, SipKeepaliveService::class.java).apply {
            action = "com.example.action.STOP_STANDBY"
        }
        // Failure to deliver the stop intent is ignored. Local state is reset and SIP is
        // disconnected regardless.
        runCatching { context.startService(intent) }
        _isStandbyServiceActive.value = false
        disconnectSip()
    }

    fun logOutSession() {
        scope.launch {
            // The session is marked unauthenticated before standby is stopped.
            appSettingsPreferences.setSessionAuthenticated(false)
            stopBackgroundStandbyService()
        }
    }

    /** True while the cached registration is within its expiry window and the transport socket is open. */
    fun isTransportLiveAndRegistered(): Boolean {
        val registered = _registrationState.value as? SipRegistrationState.Registered ?: return false
        val nowMs = System.currentTimeMillis()
        // The expiry is clamped to at least one second, so a zero or negative value still yields a
        // short window instead of an already-expired one. For example, 3600 s gives a 3,600,000 ms
        // window after the last heartbeat.
        val expiryWindowMs = registered.expiresSeconds.coerceAtLeast(1) * 1000L
        if (nowMs - registered.lastHeartbeatEpochMs >= expiryWindowMs) {
            return false
        }
        // A REGISTER sent after the last heartbeat that has gone 15 s without a newer heartbeat
        // marks the registration as no longer live, even inside the expiry window.
        if (
            lastRegSentAtMs > registered.lastHeartbeatEpochMs &&
            nowMs - lastRegSentAtMs >= 15_000L
        ) {
            return false
        }
        // A UDP socket only needs to be open. TCP and other stream transports must also still be
        // connected.
        return when (activeTransport) {
            SipTransport.UDP -> udpSocket?.let { !it.isClosed } == true
            else -> streamSocket?.let { !it.isClosed && it.isConnected } == true
        }
    }

    companion object
}
