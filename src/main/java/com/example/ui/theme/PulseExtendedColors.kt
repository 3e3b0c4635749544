package com.example.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

/**
 * Pulse extended color palette for call states and elevated surfaces.
 */
@Stable
data class PulseExtendedColors(
    val registered: Color,
    val ringing: Color,
    val hangup: Color,
    val encrypted: Color,
    val surfaceElevated: Color
)
