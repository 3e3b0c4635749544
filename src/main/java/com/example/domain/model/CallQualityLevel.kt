/*
 * Ranks call quality in three levels, each carrying a display label.
 */
package com.example.domain.model

enum class CallQualityLevel(val label: String) {
    EXCELLENT("Excellent"),
    FAIR("Fair"),
    POOR("Poor")
}
