/*
 * Models SIP registration as four states: offline, registering toward a target URI, registered
 * with transport, expiry and timing data, or an error with message and optional code.
 */
package com.example.domain.model

public sealed interface SipRegistrationState {
  public data object Offline : SipRegistrationState

  public data class Registering(
    val targetUri: String,
  ) : SipRegistrationState

  public data class Registered(
    val sipUri: String,
    val transport: SipTransport,
    val expiresSeconds: Int,
    val lastHeartbeatEpochMs: Long,
    val roundTripMs: Long,
  ) : SipRegistrationState

  public data class Error(
    val message: String,
    val code: Int? = null,
  ) : SipRegistrationState
}
