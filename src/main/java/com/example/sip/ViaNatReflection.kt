package com.example.sip

/**
 * Public endpoint reflected back in the Via `received` and `rport` parameters.
 */
data class ViaNatReflection(val received: String?, val rport: Int?)
