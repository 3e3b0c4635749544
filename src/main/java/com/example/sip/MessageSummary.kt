/*
 * An immutable value holding a messages-waiting flag plus new and old voice-message counts.
 */
package com.example.sip

data class MessageSummary(
    val messagesWaiting: Boolean,
    val newVoiceMessages: Int,
    val oldVoiceMessages: Int
)
