package com.example.sip

import android.content.Context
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
import com.example.domain.model.CallQualityBenchmark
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
import com.example.service.VibrationHapticsManager
import com.example.telecom.TelecomCallEventListener
import com.example.telecom.VoipTelecomController
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SipEngine(
    private val context: Context,
    internal val vault: SipCredentialVault,
    private val callLogsRepository: CallLogsRepository,
    internal val callRecordingsRepository: CallRecordingsRepository,
    private val telecomController: VoipTelecomController,
    val diagnosticLogger: DiagnosticLogger,
    private val appSettingsPreferences: AppSettingsPreferences,
    internal val batteryPowerMonitor: BatteryPowerMonitor,
    internal val callIntelligenceMonitor: CallIntelligenceMonitor,
    private val vibrationHapticsManager: VibrationHapticsManager,
    internal val entitlementManager: EntitlementManager,
    private val isAppInForeground: () -> Boolean
) {
    /**
     * `SupervisorJob` keeps one failing collector or send from cancelling the other coroutines in
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val rtpAudioEngine = RtpAudioEngine(context, diagnosticLogger)

    val batteryState: StateFlow<BatterySnapshot> = batteryPowerMonitor.batteryState
    val callIntelligenceState: StateFlow<CallIntelligenceSnapshot> = callIntelligenceMonitor.snapshot

    private val _registrationState = MutableStateFlow<SipRegistrationState>(SipRegistrationState.Offline)
    val registrationState: StateFlow<SipRegistrationState> = _registrationState.asStateFlow()

    private val _voicemailMwiState = MutableStateFlow(VoicemailMwiState())
    val voicemailMwiState: StateFlow<VoicemailMwiState> = _voicemailMwiState.asStateFlow()

    private val callStateMachine = CallStateMachine()
    val callState: StateFlow<CallState> = callStateMachine.state

    private val _activeCall = MutableStateFlow<ActiveCallSession?>(null)
    val activeCall: StateFlow<ActiveCallSession?> = _activeCall.asStateFlow()

    /**
     * Up to 8 events can be buffered for slow collectors before emitters suspend or `tryEmit`
     * fails. With no collector at all, events are not kept.
     */
    private val _callEvents = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val callEvents: SharedFlow<String> = _callEvents.asSharedFlow()

    private val _isStandbyServiceActive = MutableStateFlow(false)
    val isStandbyServiceActive: StateFlow<Boolean> = _isStandbyServiceActive.asStateFlow()

    /**
     * Written by the settings collector on an IO thread and read from other threads, so writes
     * must be visible without a lock.
     */
    @Volatile
    var currentSettings: AppFeatureSettings = AppFeatureSettings()
        private set

    private val callMutex = Mutex()
    private val registrationMutex = Mutex()

    private val cseqLock = Any()
    /**
     * A synchronized set, because call ids can be added and checked from several coroutines.
     */
    private val finalizedCallIds = Collections.synchronizedSet(mutableSetOf<String>())
    private val pendingByeTransactions = ConcurrentHashMap<String, PendingByeTransaction>()
    private val pendingHoldReInvites = ConcurrentHashMap<Int, PendingHoldReInvite>()
    /**
     * Seeded from current epoch seconds. Being atomic, each `incrementAndGet` gives concurrent
     * hold re-INVITEs distinct, rising values.
     */
    private val holdSdpVersionCounter = AtomicLong(System.currentTimeMillis() / 1000L)

    private var activeDomain = ""
    internal var activePort = 5060
    internal var activeTransport = SipTransport.TLS
    private var localIp = "127.0.0.1"
    private var localPort = 5060

    private var regCallId = UUID.randomUUID().toString()
    private var regCseq = 1
    /**
     * The From tag is the first 8 characters of a random UUID.
     */
    private var regFromTag = UUID.randomUUID().toString().take(8)

    private var optionsCallId = UUID.randomUUID().toString()
    private var optionsCseq = 1

    private var messageSummaryExpiresSeconds: Int = 3600

    private var activeDialogFrom: String = ""
    private var activeDialogTo: String = ""
    private var activeInviteCseq = 1
    private var activeDialogCseq = 1
    private var activeInviteBranch = ""
    private var activeRouteSet: List<String> = emptyList()
    private var activeRemoteContact: String = ""
    private var activeNegotiatedCodec: AudioCodec = AudioCodec.PCMU
    private var activeTelephoneEventPt: Int = 101

    init {
        registerUnifiedNetworkHandoverCallback()
        // Hook up callback for telecom events
        telecomController.setEventListener(object : TelecomCallEventListener {
            override fun onEndpointRouteChanged(callId: String, route: AudioRoute, endpointName: String?) {
                val activeSession = _activeCall.value ?: return
                // Route events for any call other than the current session are ignored.
                if (activeSession.callId != callId) return

                rtpAudioEngine.syncRouteFromTelecom(route, endpointName)
                
                val availableDeviceOptions = rtpAudioEngine.availableOutputDevices
                val availableMicOptions = rtpAudioEngine.availableMicDevices
                _activeCall.value = callStateMachine.updateSession {
                    val isSpeakerRoute = route == AudioRoute.SPEAKER
                    // Output choice goes in this order: a device on the new route whose name
                    // matches `endpointName` (ignoring case), then any device on that route, then
                    // the previously selected id.
                    val selectedOutId = availableDeviceOptions
                        .firstOrNull {
                            it.route == route && !endpointName.isNullOrBlank() &&
                                it.name.equals(endpointName, ignoreCase = true)
                        }
                        ?.id ?: availableDeviceOptions.firstOrNull { it.route == route }?.id ?: it.selectedOutputDeviceId
                    // Microphones are matched by route only, falling back to the current
                    // selection.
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

            override fun onHoldRequested(callId: String, hold: Boolean) {
                val activeSession = _activeCall.value ?: return
                if (activeSession.callId == callId) {
                    setHoldState(hold)
                }
            }

            override fun onMuteRequested(callId: String, muted: Boolean) {
                val activeSession = _activeCall.value ?: return
                // A request matching the current mute state is dropped, so the engine and the call
                // service are not touched again.
                if (activeSession.callId == callId && activeSession.isMuted != muted) {
                    rtpAudioEngine.setMuted(muted)
                    
                    _activeCall.value = callStateMachine.updateSession {
                        it.copy(isMuted = muted)
                    }.sessionOrNull
                    startOrUpdateActiveCallService()
                }
            }

            override fun onSilenceRequested(callId: String) {
                vibrationHapticsManager.stopAllVibrations()
                diagnosticLogger.log(
                    category = DiagnosticCategory.TELECOM,
                    headline = "Silenced incoming ringer",
                    details = "callId=$callId"
                )
            }
        })

        // Mirror audio route and device changes from the audio engine into the active session
        rtpAudioEngine.onAudioStateChanged = { route, outputs, selectedOut, mics, selectedMic, scoState, btName, btPermGranted ->
            if (_activeCall.value != null) {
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
            // Only the latest settings value matters, and earlier ones are simply overwritten.
            appSettingsPreferences.settingsFlow.collectLatest { settings ->
                currentSettings = settings
            }
        }

        // Monitor real-time battery state changes to adjust heartbeat intervals
        scope.launch {
            // Seeded with the current interval because a StateFlow gives its current value to a
            // new collector. Without this, the first emission would look like a change and force a
            // REGISTER on startup.
            var prevInterval = batteryPowerMonitor.batteryState.value.effectiveHeartbeatIntervalSec
            batteryPowerMonitor.batteryState.collectLatest { batteryState ->
                if (batteryState.effectiveHeartbeatIntervalSec != prevInterval) {
                    prevInterval = batteryState.effectiveHeartbeatIntervalSec

                    // Re-sends only while registered with stored credentials. An interval change
                    // while offline just updates `prevInterval`.
                    if (registrationState.value is SipRegistrationState.Registered && vault.hasCredentials) {
                        // Launched in `scope` rather than inside the collector. `collectLatest`
                        // cancels its block when the next battery value arrives, and that would
                        // otherwise abort a REGISTER already in flight.
                        scope.launch {
                            // Holds `registrationMutex` so this send cannot interleave with any
                            // other code holding the same lock.
                            registrationMutex.withLock {
                                diagnosticLogger.log(
                                    category = DiagnosticCategory.BATTERY,
                                    headline = "Battery heartbeat switched to ${batteryState.formattedInterval} cycles",
                                    details = "Battery saver mode active: ${batteryState.isLowPowerMode} (${batteryState.batteryLevel}%). SIP keepalive re-sent to PBX to refresh firewalls and NAT."
                                )
                                sendRegister()
                            }
                        }
                    }
                }
            }
        }

        // Monitor real-time RTP statistics to update Call Quality Benchmark
        scope.launch {
            rtpAudioEngine.stats.collectLatest { networkStats ->
                if (_activeCall.value != null) {
                    // `update` retries its lambda until the compare-and-set succeeds, so the
                    // session can end between the check above and this write. Returning null keeps
                    // an ended call from coming back.
                    _activeCall.update { current ->
                        if (current == null) return@update null
                        // Builds a new map rather than changing the current session's map. The old
                        // `ActiveCallSession` stays unchanged, and the new value compares as
                        // different.
                        val existingReports = current.qualityReports.toMutableMap()
                        // The audio benchmark is keyed by the literal "m=audio". A missing entry
                        // starts from a default benchmark, and the result is also mirrored into
                        // `quality`.
                        val benchmarkState = existingReports.getOrPut("m=audio") { CallQualityBenchmark() }
                        
                        val updatedBenchmark = benchmarkState.copy(
                            packetLossPct = networkStats.packetLossPct.toDouble(),
                            jitterMs = networkStats.jitterMs.toDouble(),
                            energyDb = rtpAudioEngine.inputEnergyDb.value.toDouble()
                        ).calculateMos()
                        
                        existingReports["m=audio"] = updatedBenchmark
                        current.copy(qualityReports = existingReports, quality = updatedBenchmark)
                    }
                }
            }
        }
    }
}
