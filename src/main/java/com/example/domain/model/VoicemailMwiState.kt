/*
 * Immutable MWI snapshot whose defaults describe the unsubscribed case.
 */
package com.example.domain.model

/**
 * Voicemail / Message Waiting Indicator (MWI) state.
 */
data class VoicemailMwiState(
    val isSubscribed: Boolean = false,
    val statusText: String = "Not monitored",
    val messagesWaiting: Boolean = false,
    val newMessages: Int = 0,
    val oldMessages: Int = 0
) {
    /**
     * The flag alone is enough: messagesWaiting=true with newMessages=0 still yields true.
     */
    val hasNewMessages: Boolean get() = messagesWaiting || newMessages > 0
}
