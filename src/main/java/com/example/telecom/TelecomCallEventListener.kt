package com.example.telecom

import com.example.domain.model.AudioRoute

/**
 * Callbacks for audio route, mute, hold and silence requests on a call.
 */
interface TelecomCallEventListener {
    fun onEndpointRouteChanged(callId: String, route: AudioRoute, endpointName: String?)

    /**
     * Mute and silence have empty defaults; route and hold changes must be implemented.
     */
    fun onMuteRequested(callId: String, muted: Boolean) {}

    fun onHoldRequested(callId: String, hold: Boolean)

    fun onSilenceRequested(callId: String) {}
}
