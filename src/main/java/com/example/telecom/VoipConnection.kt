/*
 * Ties one VoIP call to Android Telecom, passing system call events to a SIP engine and to a
 * telecom controller's event listener. Route requests go through syncDesiredRoute. On API 34+ it
 * switches to a matching CallEndpoint from the list cached by onAvailableCallEndpointsChanged, and
 * otherwise it falls back to setAudioRoute. The route callbacks map the system route back to an
 * AudioRoute, re-apply the speaker when the system drops to the earpiece, and store the actual
 * route as the controller's desired route. The four termination methods share the terminated flag,
 * so only the first one to run tears the connection down.
 */
package com.example.telecom

import android.os.Build
import android.os.OutcomeReceiver
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.Connection
import android.telecom.DisconnectCause
import com.example.PulseSipApplication
import com.example.diagnostics.DiagnosticCategory
import com.example.domain.model.AudioRoute
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every use of app is null-safe, so with a null app the connection still changes its own Telecom
 * state but reports nothing and logs nothing.
 */
class VoipConnection(
    private val callId: String,
    private val app: PulseSipApplication?
) : Connection() {
    /**
     * Set to true only by compareAndSet in terminateLocally, onReject, onDisconnect and onAbort,
     * so exactly one of them performs teardown. syncDesiredRoute, onAnswer, onHold and onUnhold
     * read it and return early.
     */
    private val terminated = AtomicBoolean(false)
    // Null until the first mute state is reported, so the first callback is always forwarded.
    private var lastReportedMuted: Boolean? = null

    // A dedicated single-threaded executor for Telecom endpoint callbacks
    private val callbackExecutor = Executors.newSingleThreadExecutor()

    // Latest endpoints reported by Telecom on API 34+
    @Volatile
    private var availableEndpointsApi34: List<CallEndpoint> = emptyList()

    /**
     * Re-evaluated on each access and null while app or its container is missing, so every logging
     * call is a no-op in that case.
     */
    private val logger get() = app?.container?.diagnosticLogger

    /**
     * Unlike onReject, onDisconnect and onAbort, it leaves the VoipConnectionService maps alone
     * and does not call the SIP engine. runCatching swallows failures from setDisconnected or
     * destroy, so the executor is still shut down.
     */
    fun terminateLocally(causeCode: Int = DisconnectCause.LOCAL) {
        if (terminated.compareAndSet(false, true)) {
            runCatching {
                setDisconnected(DisconnectCause(causeCode))
                destroy()
            }
            callbackExecutor.shutdown()
        }
    }

    fun syncDesiredRoute(route: AudioRoute) {
        if (terminated.get()) return
        
        // Try Android 14+ (API 34) Telecom CallEndpoint API first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Picks the first endpoint of the matching type in the order Telecom reported them.
            // For BLUETOOTH, either a Bluetooth or a streaming endpoint qualifies, whichever comes
            // first.
            val targetEndpoint = when (route) {
                AudioRoute.SPEAKER -> availableEndpointsApi34.firstOrNull { it.endpointType == CallEndpoint.TYPE_SPEAKER }
                AudioRoute.WIRED_HEADSET -> availableEndpointsApi34.firstOrNull { it.endpointType == CallEndpoint.TYPE_WIRED_HEADSET }
                AudioRoute.BLUETOOTH -> availableEndpointsApi34.firstOrNull { 
                    it.endpointType == CallEndpoint.TYPE_BLUETOOTH || it.endpointType == CallEndpoint.TYPE_STREAMING
                }
                AudioRoute.EARPIECE -> availableEndpointsApi34.firstOrNull { it.endpointType == CallEndpoint.TYPE_EARPIECE }
            }
            // When the cached list is still empty or has no matching type, execution falls through
            // to setAudioRoute even on API 34+.
            if (targetEndpoint != null) {
                // Both outcome callbacks run on callbackExecutor, not on the caller's thread. The
                // metrics label is updated only after Telecom confirms the switch.
                requestCallEndpointChange(targetEndpoint, callbackExecutor, object : OutcomeReceiver<Void, CallEndpointException> {
                    override fun onResult(result: Void?) {
                        logger?.updateMetrics { it.copy(telecomEndpointLabel = targetEndpoint.endpointName.toString()) }
                        logger?.log(DiagnosticCategory.TELECOM, "Telecom CallEndpoint switched", "${targetEndpoint.endpointName} ($route)")
                    }

                    override fun onError(error: CallEndpointException) {
                        logger?.log(DiagnosticCategory.TELECOM, "Telecom endpoint switch error", error.message ?: "unknown")
                    }
                })
                // Returning here keeps the legacy setAudioRoute from issuing a second, competing
                // request.
                return
            }
        }

        // Fall back to the legacy setAudioRoute() API when no matching endpoint was used
        val audioRoute = when (route) {
            AudioRoute.SPEAKER -> CallAudioState.ROUTE_SPEAKER
            AudioRoute.WIRED_HEADSET -> CallAudioState.ROUTE_WIRED_HEADSET
            AudioRoute.BLUETOOTH -> CallAudioState.ROUTE_BLUETOOTH
            AudioRoute.EARPIECE -> CallAudioState.ROUTE_EARPIECE
        }
        // Below API 26 the request is dropped silently. Here the label is set as soon as
        // setAudioRoute returns without throwing, without waiting for a confirming callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching {
                setAudioRoute(audioRoute)
                logger?.updateMetrics { it.copy(telecomEndpointLabel = route.name) }
            }
        }
    }

    /**
     * Captures the dynamic Telecom API 34 CallEndpoint list changes
     */
    override fun onAvailableCallEndpointsChanged(availableEndpoints: List<CallEndpoint>) {
        super.onAvailableCallEndpointsChanged(availableEndpoints)
        // Stores a snapshot copy in the volatile field, so syncDesiredRoute running on another
        // thread sees a complete list.
        availableEndpointsApi34 = availableEndpoints.toList()
        
        // Re-assert user's desired audio mode if it is not the earpiece
        val controller = app?.container?.telecomController ?: return
        // For example, if a headset appears while SPEAKER is desired, the speaker is requested
        // again. EARPIECE is not re-asserted, so the system's own choice stands in that case.
        if (controller.desiredAudioRoute != AudioRoute.EARPIECE) {
            syncDesiredRoute(controller.desiredAudioRoute)
        }
    }

    /**
     * Captures the active Telecom API 34 CallEndpoint
     */
    override fun onCallEndpointChanged(callEndpoint: CallEndpoint) {
        super.onCallEndpointChanged(callEndpoint)
        logger?.updateMetrics { it.copy(telecomEndpointLabel = "${callEndpoint.endpointName} (type=${callEndpoint.endpointType})") }
        
        val controller = app?.container?.telecomController ?: return
        val userDesired = controller.desiredAudioRoute
        
        // Any endpoint type not listed here, including unknown ones, is treated as EARPIECE.
        val actualRoute = when (callEndpoint.endpointType) {
            CallEndpoint.TYPE_SPEAKER -> AudioRoute.SPEAKER
            CallEndpoint.TYPE_WIRED_HEADSET -> AudioRoute.WIRED_HEADSET
            CallEndpoint.TYPE_BLUETOOTH, CallEndpoint.TYPE_STREAMING -> AudioRoute.BLUETOOTH
            else -> AudioRoute.EARPIECE
        }
        
        // Re-apply the speaker if Telecom falls back to the earpiece
        if (userDesired == AudioRoute.SPEAKER && actualRoute == AudioRoute.EARPIECE) {
            // Returning skips updating the desired route, so the controller keeps SPEAKER. If the
            // speaker endpoint is missing from the cache, syncDesiredRoute falls back to
            // setAudioRoute.
            logger?.log(DiagnosticCategory.TELECOM, "Telecom reverted to Earpiece; re-applying Speaker")
            syncDesiredRoute(AudioRoute.SPEAKER)
            return
        }

        // Every other change, including a route the user picks in system UI, overwrites the
        // desired route. Later endpoint-list changes then re-assert that route instead.
        controller.desiredAudioRoute = actualRoute
        
        // A blank endpoint name is passed as null.
        controller.eventListener?.onEndpointRouteChanged(callId, actualRoute, callEndpoint.endpointName.toString().takeIf { it.isNotBlank() })
        logger?.log(DiagnosticCategory.TELECOM, "Telecom CallEndpoint active", "${callEndpoint.endpointName} -> $actualRoute")
    }

    override fun onMuteStateChanged(isMuted: Boolean) {
        super.onMuteStateChanged(isMuted)
        // lastReportedMuted is shared with onCallAudioStateChanged, so a mute change that both
        // callbacks report reaches the listener only once.
        if (lastReportedMuted == isMuted) return
        lastReportedMuted = isMuted
        app?.container?.telecomController?.eventListener?.onMuteRequested(callId, isMuted)
    }

    override fun onCallAudioStateChanged(state: CallAudioState?) {
        super.onCallAudioStateChanged(state)
        state ?: return
        val controller = app?.container?.telecomController ?: return

        // Forward mute changes reported through the audio state
        if (lastReportedMuted != state.isMuted) {
            lastReportedMuted = state.isMuted
            controller.eventListener?.onMuteRequested(callId, state.isMuted)
        }

        // Legacy callAudioState callback (API < 34). On Android 14+, onCallEndpointChanged handles mapping!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        
        val desiredRoute = controller.desiredAudioRoute
        val actualRoute = when (state.route) {
            CallAudioState.ROUTE_SPEAKER -> AudioRoute.SPEAKER
            CallAudioState.ROUTE_WIRED_HEADSET -> AudioRoute.WIRED_HEADSET
            CallAudioState.ROUTE_BLUETOOTH -> AudioRoute.BLUETOOTH
            else -> AudioRoute.EARPIECE
        }
        
        // If desired is Speaker but the system reports earpiece, re-apply the speaker route
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // As on API 34+, returning leaves the desired route at SPEAKER rather than recording
            // EARPIECE.
            if (desiredRoute == AudioRoute.SPEAKER && actualRoute == AudioRoute.EARPIECE) {
                setAudioRoute(CallAudioState.ROUTE_SPEAKER)
                return
            }
        }

        controller.desiredAudioRoute = actualRoute

        // Capture the active device name when routed to Bluetooth
        var deviceName: String? = null
        if (actualRoute == AudioRoute.BLUETOOTH) {
            // Falls back to a generic label when there is no active device or the device has no
            // name.
            deviceName = state.activeBluetoothDevice?.name ?: "Bluetooth Audio"
        }

        // Report actual route change back to domain model
        controller.eventListener?.onEndpointRouteChanged(callId, actualRoute, deviceName)
    }

    /**
     * Forwards the system's request to silence the ringer.
     */
    override fun onSilence() {
        super.onSilence()
        app?.container?.telecomController?.eventListener?.onSilenceRequested(callId)
    }

    /**
     * Does not set terminated. setActive runs before the SIP engine is asked to answer.
     */
    override fun onAnswer() {
        if (terminated.get()) return
        setActive()
        app?.container?.sipEngine?.answerIncomingCallById(callId)
    }

    override fun onReject() {
        if (terminated.compareAndSet(false, true)) {
            // Records the call as ended and drops it from the active map before teardown. After
            // that it declines the call on the SIP engine with cause REJECTED.
            VoipConnectionService.endedCallIds.add(callId)
            VoipConnectionService.activeConnections.remove(callId)
            runCatching {
                setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
                destroy()
            }
            callbackExecutor.shutdown()
            app?.container?.sipEngine?.declineIncomingCallById(callId)
        }
    }

    /**
     * Follows the same sequence as onReject, but with cause LOCAL and endCallById.
     */
    override fun onDisconnect() {
        if (terminated.compareAndSet(false, true)) {
            VoipConnectionService.endedCallIds.add(callId)
            VoipConnectionService.activeConnections.remove(callId)
            runCatching {
                setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
                destroy()
            }
            callbackExecutor.shutdown()
            app?.container?.sipEngine?.endCallById(callId)
        }
    }

    /**
     * Follows the same sequence as onDisconnect, but with cause CANCELED.
     */
    override fun onAbort() {
        if (terminated.compareAndSet(false, true)) {
            VoipConnectionService.endedCallIds.add(callId)
            VoipConnectionService.activeConnections.remove(callId)
            runCatching {
                setDisconnected(DisconnectCause(DisconnectCause.CANCELED))
                destroy()
            }
            callbackExecutor.shutdown()
            app?.container?.sipEngine?.endCallById(callId)
        }
    }

    /**
     * Marks the Telecom hold state first. The SIP engine is driven directly only when no event
     * listener is registered; otherwise the listener is trusted to handle it.
     */
    override fun onHold() {
        if (terminated.get()) return
        setOnHold()
        val listener = app?.container?.telecomController?.eventListener
        if (listener != null) {
            listener.onHoldRequested(callId, true)
        } else {
            app?.container?.sipEngine?.setHoldState(true)
        }
    }

    /**
     * Mirrors onHold: the connection returns to active and the hold flag is cleared through the
     * same listener-or-engine choice.
     */
    override fun onUnhold() {
        if (terminated.get()) return
        setActive()
        val listener = app?.container?.telecomController?.eventListener
        if (listener != null) {
            listener.onHoldRequested(callId, false)
        } else {
            app?.container?.sipEngine?.setHoldState(false)
        }
    }
}
