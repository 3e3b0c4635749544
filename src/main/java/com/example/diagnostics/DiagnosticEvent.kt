/*
 * One timestamped diagnostic record, ordered by its increasing id.
 */
package com.example.diagnostics

data class DiagnosticEvent(
    val id: Long,
    val timestampMs: Long,
    val category: DiagnosticCategory,
    val title: String,
    val detail: String = ""
)
