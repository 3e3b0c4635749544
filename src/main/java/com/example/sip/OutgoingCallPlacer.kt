/*
 * Places one outbound SIP call through the shared SipEngine. It first checks the destination and
 * decrypted credentials and turns the destination into a SIP URI, then overwrites the engine's
 * per-dialog fields and builds the DIALING session that the call state machine takes over. Under
 * the engine's call mutex it reports the call to telecom, registers if no socket exists, and sends
 * the INVITE. After each step that may suspend, it compares the engine's active call id and state
 * against this call, so a call that was ended or replaced meanwhile goes no further. Consultative
 * calls skip the idle check and the telecom cleanup, and switch the foreground call instead.
 */
package com.example.sip

import com.example.diagnostics.DiagnosticCategory
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AudioCodec
import com.example.domain.model.AudioRoute
import com.example.domain.model.CallDirection
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.CallStatus
import com.example.domain.model.HeldSecondaryCall
import com.example.domain.model.SipRegistrationState
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/**
 * Each instance carries a single request in its constructor and keeps no state of its own; all
 * dialog state is written to the engine.
 */
internal class OutgoingCallPlacer(
    private val engine: SipEngine,
    private val destinationInput: String,
    private val isConsultative: Boolean,
    private val displayNameOverride: String?
) {
    suspend fun place() {
        val rawDest = destinationInput.trim()
        if (rawDest.isBlank()) return

        // Consultative calls skip this check because they use switchForegroundToDialing further
        // down rather than transitionToDialing.
        if (!isConsultative) {
            if (!engine.callStateMachine.canInitiateNewCall()) {
                engine._callEvents.tryEmit("Call state (${engine.callStateMachine.current()::class.simpleName}) must return to IDLE before placing a new call.")
                return
            }
        }

        // Any throwable from decryption is handled the same way as absent credentials, so both
        // lead to the same Error registration state and user event.
        val credentials = try {
            engine.vault.decryptForSession()
        } catch (_: Throwable) {
            null
        }
        if (credentials == null || !credentials.isValidForRegistration()) {
            engine._registrationState.value = SipRegistrationState.Error("Decrypt failed or no PBX credentials saved. Configure PBX in Settings.")
            engine._callEvents.tryEmit("Configure and save PBX SIP credentials in Settings first.")
            return
        }

        val callId = UUID.randomUUID().toString()
        val destinationUri = when {
            rawDest.startsWith("sip:", ignoreCase = true) -> rawDest
            rawDest.contains("@") -> "sip:$rawDest"
            else -> "sip:$rawDest@${credentials.sipDomain}"
        }
        // A blank override falls back to the user part with any leading "sip:" removed, so
        // "sip:1001@host" is shown as "1001".
        val destinationDisplay = displayNameOverride?.takeIf { it.isNotBlank() }
            ?: rawDest.replaceFirst(Regex("^sip:", RegexOption.IGNORE_CASE), "").substringBefore("@")


        // Initialize dialog state
        engine.finalizedCallIds.remove(callId)
        // These writes replace every per-dialog value left over from an earlier call, such as the
        // route set, auth retries and SRTP context, before the new session is published; the
        // dialog CSeq starts at 1 and the INVITE CSeq at 2.
        engine.currentInviteRequest = null
        engine.activeDialogCallId = callId
        engine.activeDialogCseq = 1
        engine.activeInviteCseq = 2
        engine.activeInviteBranch = ""
        engine.activeRouteSet = emptyList()
        engine.activeCallMediaStarted = false
        engine.activeAuthRetries = 0
        engine.activeLocalSdesCrypto = null
        engine.activeSrtpContext = null
        engine.activeSrtpFallbackAttempted = false
        engine.activeIsConsultativeForTransfer = isConsultative
        engine.activeCallCredentials = credentials
        // The From value uses the display name, or the SIP username when that is blank, plus a tag
        // taken from the first 8 characters of a fresh UUID.
        engine.activeDialogFrom = buildString {
            val displayName = credentials.displayName.ifBlank { credentials.sipUsername }
            append("\"${displayName}\" <${credentials.sipUri()}>")
            append(";tag=${UUID.randomUUID().toString().take(8)}")
        }
        engine.activeDialogTo = "<$destinationUri>"
        engine.activeRemoteContact = destinationUri

        // The first codec in the effective list is offered, or PCMU if the list is empty; its
        // label and payload type go into the session.
        val offerCodec = engine.effectiveCodecList().firstOrNull() ?: AudioCodec.PCMU
        val isProActive = engine.entitlementManager.isPro.value
        
        // The prepared route is handed to the telecom controller, and for each device list the
        // first device with that route supplies the selected id, which is null when none matches.
        val initialRoute = engine.rtpAudioEngine.prepareInitialCallRoute()
        engine.telecomController.desiredAudioRoute = initialRoute
        val outputDevices = engine.rtpAudioEngine.getAvailableOutputDevices()
        val micDevices = engine.rtpAudioEngine.getAvailableMicDevices()
        
        val session = ActiveCallSession(
            callId = callId,
            remoteUri = destinationUri,
            remoteDisplayName = destinationDisplay,
            remoteNumber = rawDest.replaceFirst(Regex("^sip:", RegexOption.IGNORE_CASE), "").substringBefore("@"),
            direction = CallDirection.OUTBOUND,
            state = CallLifecycleState.DIALING,
            isSpeakerOn = initialRoute == AudioRoute.SPEAKER,
            audioRoute = initialRoute,
            availableOutputDevices = outputDevices,
            selectedOutputDeviceId = outputDevices.firstOrNull { it.route == initialRoute }?.id,
            availableMicDevices = micDevices,
            selectedMicDeviceId = micDevices.firstOrNull { it.route == initialRoute }?.id,
            bluetoothScoState = engine.rtpAudioEngine.bluetoothScoState,
            connectedBluetoothName = engine.rtpAudioEngine.connectedBluetoothName,
            hasBluetoothPermission = engine.rtpAudioEngine.hasBluetoothPermission(),
            codec = engine.formatCodecLabel(offerCodec),
            negotiatedPayloadType = offerCodec.payloadType,
            isEncryptedMedia = isProActive,
            srtpCipherLabel = if (isProActive) "SRTP AES-128" else "RTP",
            heldSecondaryCall = engine.secondaryHeldSlot?.let { h ->
                HeldSecondaryCall(
                    callId = h.session.callId,
                    remoteUri = h.session.remoteUri,
                    remoteDisplayName = h.session.paiDisplayName ?: h.session.remoteDisplayName,
                    remoteNumber = h.session.remoteNumber.ifBlank { h.session.remoteUri },
                    isConsultativeForTransfer = h.isConsultativeForTransfer
                )
            }
        )


        // If the non-consultative transition is refused, the method returns before any telecom or
        // network step.
        if (isConsultative) {
            engine.callStateMachine.switchForegroundToDialing(session)
        } else {
            val success = engine.callStateMachine.transitionToDialing(session)
            if (!success) {
                engine._callEvents.tryEmit("Previous call has not finished transitioning to IDLE.")
                return
            }
        }
        // The published value comes from the state machine's current state, not the local session,
        // and can be null.
        engine._activeCall.value = engine.callStateMachine.current().sessionOrNull

        engine.diagnosticLogger.log(DiagnosticCategory.SIP, "Starting outbound call", "to=$destinationUri callId=${callId.take(12)} consult=$isConsultative")

        engine.callMutex.withLock {
            if (!isConsultative) {
                // Telecom connections left from an earlier call are swept under the placeholder id
                // "cleanup" before this call is reported.
                if (engine.telecomController.hasActiveConnections()) {
                    engine.telecomController.disconnectCall(callId = "cleanup", sweepOrphans = true)
                }
            }
            
            // The call may have been replaced or ended while this coroutine waited for the mutex,
            // and in that case nothing is reported or sent.
            if (engine._activeCall.value?.callId != callId ||
                engine._activeCall.value?.state == CallLifecycleState.ENDING ||
                engine._activeCall.value?.state == CallLifecycleState.ENDED) {
                return@withLock
            }

            engine.telecomController.reportOutgoingCall(
                callId = callId,
                calleeName = destinationDisplay,
                calleeUri = destinationUri
            )

            engine.startOrUpdateActiveCallService()

            // Without a UDP or stream socket, registration is started first, and the call is
            // finalized as FAILED if it cannot even be attempted.
            if (engine.udpSocket == null && engine.streamSocket == null) {
                val attempted = engine.registerWithCredentials(credentials)
                if (!attempted) {
                    engine.finalizeCall(CallStatus.FAILED, "PBX unreachable (${engine.activeDomain}:${engine.activePort})")
                    return@withLock
                }
                
                // Wait for registration up to 1.5 seconds
                var elapsed = 0
                // The loop polls every 100 ms, at most 15 times. It ends early once registered and
                // returns if the call changes or is ENDING; on timeout it falls through to the
                // INVITE check whatever the registration state.
                while (elapsed < 1500 && engine._registrationState.value !is SipRegistrationState.Registered) {
                    if (engine._activeCall.value?.callId != callId) return@withLock
                    if (engine._activeCall.value?.state == CallLifecycleState.ENDING) return@withLock
                    delay(100)
                    elapsed += 100
                }
            }

            // The active call is checked once more before sending, since the registration wait can
            // let the call end.
            if (engine._activeCall.value?.callId == callId &&
                engine._activeCall.value?.state != CallLifecycleState.ENDING &&
                engine._activeCall.value?.state != CallLifecycleState.ENDED) {
                engine.sendInvitePacket(credentials, destinationUri, null, null)
            }
        }
    }
}
