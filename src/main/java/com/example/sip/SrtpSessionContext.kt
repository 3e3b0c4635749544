/*
 * Pairs the outbound and inbound SrtpTransform of one call with a cipher label; the engine builds
 * it after SDES negotiation and passes it to startMedia.
 */
package com.example.sip

/**
 * Bidirectional SRTP protection context.
 */
class SrtpSessionContext(
    val sendTransform: SrtpTransform,
    val receiveTransform: SrtpTransform,
    val cipherLabel: String = "SRTP AES-128"
) {
    /**
     * Returns true for every instance, so checking isActive on an existing context only confirms
     * that a context exists.
     */
    val isActive: Boolean
        get() = true
}
