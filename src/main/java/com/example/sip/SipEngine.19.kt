package com.example.sip

import android.content.Context
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AudioCodec
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.CallStateMachine
import com.example.domain.model.HeldSecondaryCall
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipTransport
import com.example.security.SipCredentialVault
import com.example.service.VibrationHapticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SipEngine(private val context: Context) {

    companion object

    // ── Shared I/O state ──────────────────────────────────────────────────────
    lateinit var activeTransport: SipTransport

    lateinit var localIp: String

    var localPort: Int = 0

    // ── Shared coroutine scope and call mutex ─────────────────────────────────
    lateinit var scope: CoroutineScope

    lateinit var callMutex: Mutex

    @Volatile var secondaryHeldSlot: SipDialogSlot? = null

    // ── Formal per-call state machine ─────────────────────────────────────────
    lateinit var callStateMachine: CallStateMachine
    private val vibrationHapticsManager = VibrationHapticsManager(context)

    // ── Shared mutable observable call state ──────────────────────────────────
    val _activeCall = MutableStateFlow<ActiveCallSession?>(null)

    lateinit var vault: SipCredentialVault

    // ── Mutable per-call media state ──────────────────────────────────────────
    var activeCallCredentials: SipCredentials? = null
    var activeCallMediaStarted: Boolean = false

    private var activeNegotiatedCodec: AudioCodec = AudioCodec.PCMU
    private var activeNegotiatedPt: Int = 0
    private var activeTelephoneEventPt: Int = 101
    var activeSrtpContext: SrtpSessionContext? = null
    private var activeRemoteRtpPort: Int = 0
    private var activeRemoteIp: String? = null
    var activeLocalSdesCrypto: SdesCryptoAttribute? = null

    var natMappedIp: String? = null

    var natMappedPort: Int? = null

    // ==========================================
    // CALL WAITING — TWO-SLOT HELD STATE
    // ==========================================

    @Volatile
    private var waitingSlot: SipDialogSlot? = null
    private var waitingRingTimeoutJob: Job? = null

    fun answerWaitingCall() {
        val wait = waitingSlot ?: return
        val primary = _activeCall.value ?: return
        val wState = primary.state
        // Only answer if current call is ACTIVE or ON_HOLD (not in transient state)
        if (wState != CallLifecycleState.ACTIVE && wState != CallLifecycleState.ON_HOLD) return

        waitingRingTimeoutJob?.cancel()
        waitingRingTimeoutJob = null
        waitingSlot = null
        vibrationHapticsManager.stopAllVibrations()

        scope.launch {
            callMutex.withLock {
                // 1. Put current call on hold: send hold re-INVITE and mark it held in Telecom
                if (!primary.isOnHold) {
                    sendHoldReInviteForCurrentPrimary(hold = true)
                    getTelecomController().setCallOnHold(primary.callId, hold = true)
                }

                // 2. Store current primary as held secondary slot
                val heldSlot = snapshotPrimaryIntoSlot(
                    primary.copy(
                        state = CallLifecycleState.ON_HOLD,
                        isOnHold = true,
                        waitingCall = null,
                        heldSecondaryCall = null
                    ),
                    isConsultativeForTransfer = false
                )
                secondaryHeldSlot = heldSlot

                // 3. Make the waiting call the primary dialog
                restorePrimaryFromSlot(wait)

                // ── Prepare media for the newly active call ────
                val message = wait.inviteRequest
                val credentials = wait.credentials ?: activeCallCredentials ?: runCatching { vault.decryptForSession() }.getOrNull()
                val finalLocalPort = getRtpAudioEngine().preparePort()
                val stunEndpoint = credentials?.let { getRtpAudioEngine().discoverStunEndpoint(it.stunServer) }
                val finalLocalIp = stunEndpoint?.publicIp ?: natMappedIp ?: localIp
                val finalLocalRtpPort = stunEndpoint?.publicPort ?: finalLocalPort
                val natRtpPort = finalLocalRtpPort
                var chosenCodec = effectiveCodecList().firstOrNull() ?: AudioCodec.PCMU
                var chosenPt = chosenCodec.payloadType
                var chosenLabel = formatCodecLabel(chosenCodec)
                var chosenTelEventPt = 101
                var remoteSdesCrypto: SdesCryptoAttribute? = null
                var srtpCtx: SrtpSessionContext? = null

                var negIp: String? = null
                var negPort: Int = 0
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
                        val localCrypto = SdesCryptoAttribute.generate(remoteSdesCrypto.tag)
                        try {
                            srtpCtx = SrtpSessionContext(
                                clientCtx = SrtpTransform(localCrypto.masterKey, localCrypto.masterSalt),
                                serverCtx = SrtpTransform(remoteSdesCrypto.masterKey, remoteSdesCrypto.masterSalt)
                            )
                            remoteSdesCrypto = localCrypto
                        } catch (ex: Throwable) {
                            remoteSdesCrypto = null
                        }
                    }

                    val sdpBody = com.example.sip.SipMessageParser.buildSdp(finalLocalIp, natRtpPort, isSendOnly = false, codecs = listOf(chosenCodec), payloadTypes = mapOf(chosenCodec to chosenPt), sdesCrypto = remoteSdesCrypto)
                    val advertisedIp = natMappedIp ?: localIp
                    val advertisedPort = natMappedPort ?: localPort
                    val response200 = com.example.sip.SipMessageParser.buildResponse(
                        request = message,
                        statusCode = 200,
                        reason = "OK",
                        localIp = advertisedIp,
                        localPort = advertisedPort,
                        localUsername = credentials.sipUsername,
                        transport = activeTransport.name,
                        sdpBody = sdpBody,
                        dialogFrom = wait.dialogFrom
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

                getRtpAudioEngine().setOnHold(false) // unmute what was previously on-held
                getRtpAudioEngine().startMedia(
                    remoteIp = activeRemoteIp,
                    remoteRtpPort = activeRemoteRtpPort,
                    payloadType = chosenPt,
                    codec = chosenCodec,
                    telephoneEventPt = chosenTelEventPt,
                    srtpContext = srtpCtx
                )

                val srtpActive = srtpCtx != null && srtpCtx.isActive() == true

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
                        callStartedAt = System.currentTimeMillis(),
                        isOnHold = false,
                        negotiatedCodec = chosenLabel,
                        negotiatedPayloadType = chosenPt,
                        telephoneEventPt = chosenTelEventPt,
                        srtpActive = srtpActive,
                        srtpCipherLabel = if (srtpActive) "SRTP AES-128" else "RTP",
                        waitingCall = null,
                        heldSecondaryCall = heldDescriptor
                    )
                )
                _activeCall.value = callStateMachine.current().sessionOrNull

                getTelecomController().setCallActive(wait.session.callId)

                // 6. Wire FGS so notification switches to CONNECTED
                startOrUpdateActiveCallService()
            }
        }
    }

    fun declineWaitingCall() {
        val wait = waitingSlot ?: return
        scope.launch {
            rejectWaitingSlot(wait, this@SipEngine)
        }
    }
}
