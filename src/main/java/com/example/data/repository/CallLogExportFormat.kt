/*
 * Call log export choices, each pairing a label with a file extension and MIME type.
 */
package com.example.data.repository

enum class CallLogExportFormat(
    val label: String,
    val extension: String,
    val mimeType: String,
) {
    CSV("Export CSV", "csv", "text/csv"),
    JSON("Export JSON", "json", "application/json"),
}
