/*
 * Holds one parsed SIP request or response; the header accessors match names ignoring case and
 * give empty strings when the header is absent.
 */
package com.example.sip

data class ParsedSipMessage(
    val isRequest: Boolean,
    val method: String?,
    val requestUri: String?,
    val statusCode: Int?,
    val statusReason: String?,
    val headers: Map<String, String>,
    val viaHeaders: List<String>,
    val recordRouteHeaders: List<String>,
    val body: String
) {
    /**
     * Scans entries in order, so if keys differ only by case, the first one in map iteration order
     * wins.
     */
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
    val callId: String get() = header("Call-ID").orEmpty()
    val cseq: String get() = header("CSeq").orEmpty()
    val from: String get() = header("From").orEmpty()
    val to: String get() = header("To").orEmpty()
    val contact: String get() = header("Contact").orEmpty()
    /**
     * A missing or non-numeric value, such as "abc", gives 0.
     */
    val contentLength: Int get() = header("Content-Length")?.trim()?.toIntOrNull() ?: 0

}
