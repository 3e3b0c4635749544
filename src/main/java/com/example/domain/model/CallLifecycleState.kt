/*
 * Enumerates call states in declaration order, from IDLE through ENDED.
 */
package com.example.domain.model

enum class CallLifecycleState {
    IDLE,
    DIALING,
    RINGING_OUTBOUND,
    INCOMING_RINGING,
    ACTIVE,
    ON_HOLD,
    ENDING,
    ENDED
}
