/*
 * Ranks the app's battery standing from unrestricted to restricted, each with a display label.
 */
package com.example.service

enum class BatterySurvivalPosture(val label: String) {
    UNRESTRICTED("Unrestricted"),
    OPTIMIZED("Optimized (May delay)"),
    RESTRICTED("Restricted")
}
