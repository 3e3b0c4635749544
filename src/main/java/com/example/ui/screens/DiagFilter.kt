/*
 * Pairs each diagnostics filter's display label with the DiagnosticCategory it selects.
 */
package com.example.ui.screens

import com.example.diagnostics.DiagnosticCategory

internal enum class DiagFilter(val label: String, val category: DiagnosticCategory?) {
    /**
     * ALL is the only entry with a null category.
     */
    ALL("All", null),
    SIP("SIP", DiagnosticCategory.SIP),
    RTP("RTP/Audio", DiagnosticCategory.RTP_AUDIO),
    TELECOM("Telecom", DiagnosticCategory.TELECOM),
    ERROR("Errors", DiagnosticCategory.ERROR)
}
