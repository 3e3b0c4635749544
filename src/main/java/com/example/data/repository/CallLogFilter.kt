/*
 * Categories that filterLogs selects by, each with a display label.
 */
package com.example.data.repository

enum class CallLogFilter(
    val label: String
) {
    ALL("All"),
    ANSWERED("Answered"),
    RECORDED("Recorded"),
    INBOUND("Inbound"),
    OUTBOUND("Outbound"),
    MISSED("Missed")
}
