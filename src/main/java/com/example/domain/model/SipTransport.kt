/*
 * Lists SIP transports, each with a default port and display label; only TLS uses 5061.
 */
package com.example.domain.model

public enum class SipTransport(
  public val defaultPort: Int,
  public val label: String,
) {
  UDP(5060, "UDP"),
  TCP(5060, "TCP"),
  TLS(5061, "TLS (Encrypted Signaling)")
}
