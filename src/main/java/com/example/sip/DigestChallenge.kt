/*
 * Holds the realm, nonce and optional qop and opaque values of a digest challenge.
 */
package com.example.sip

data class DigestChallenge(
    val realm: String,
    val nonce: String,
    val qop: String?,
    val opaque: String?,
    val isProxy: Boolean
)
