/*
 * Public IPv4 address and port a STUN server reported for a socket.
 */
package com.example.sip

data class StunMappedEndpoint(val publicIp: String, val publicPort: Int)
