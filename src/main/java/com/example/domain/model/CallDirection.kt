/*
 * Classifies a call as inbound, outbound or missed.
 */
package com.example.domain.model

enum class CallDirection {
    INBOUND,
    OUTBOUND,
    MISSED,
}
