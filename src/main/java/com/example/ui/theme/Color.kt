package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Luminous Minimalist: Ethereal & Kinetic - Pristine Mint
val pureWhite = Color(0xFFFFFFFF)
/**
 * Values are 0xAARRGGBB; the leading FF is full alpha, so writing 0xFFFFFF without it gives fully
 * transparent white.
 */
val softMintSurface = Color(0xFFF5FAF7) // The Tonal Foundation
val mintCardSurface = Color(0xFFEBF5EF) // Pristine Mint Shade (Light Mode cards)
val mintCardElevated = Color(0xFFDFF0E6) // Elevated Mint Suspension (Light Mode nested cards)
val emeraldPrimary = Color(0xFF0A8F55) // Ethereal Emerald
val emeraldDark = Color(0xFF066C40)
val mintContainer = Color(0xFFD1FAE5) // Backing layers
val onMintContainer = Color(0xFF043A23) // No pure black
val forestSecondary = Color(0xFF15803D)
val forestContainer = Color(0xFFDCFCE7) // Pulse Accent: Pristine Pistachio
val onForestContainer = Color(0xFF052E16) // Deep Forest Ink

/**
 * Dark counterparts below (darkSignalGreen, darkRingingAmber, darkHangupRed) use lighter channel
 * values, e.g. 0x16A34A here versus 0x4ADE80.
 */
val signalGreen = Color(0xFF16A34A) // Success/Online state
val ringingAmber = Color(0xFFD97706)
val hangupRed = Color(0xFFDC2626)

val forestInk = Color(0xFF0D2318)
val mutedForest = Color(0xFF4B6B5A)
val mintOutline = Color(0xFFC4DFCE)

// Luminous Minimalist: Obsidian Dark Surface Scale (Kinetic Creme / VoIP Obsidian)
val darkObsidianBg = Color(0xFF050A07) // Deepest obsidian background
/**
 * Surfaces get lighter with elevation: 0x050A07, 0x0C1611, 0x122119, 0x182C22.
 */
val darkElevatedSurface = Color(0xFF0C1611) // Elevated layer
val darkCardSurface = Color(0xFF122119) // Container/Cards
val darkCardHigh = Color(0xFF182C22) // Elevated components
val darkOutline = Color(0xFF2B4D3B) // Dark Mode outline
val luminousEmerald = Color(0xFF22C55E) // Bright Emerald Glow
val brightMintInk = Color(0xFFF8FAFC) // Pristine Pistachio text
val secondaryMintInk = Color(0xFFBBE2CB) // Muted text
val darkEmeraldContainer = Color(0xFF0E3D26)
val darkSignalGreen = Color(0xFF4ADE80)
val darkRingingAmber = Color(0xFFFBBF24)
val darkHangupRed = Color(0xFFF87171)
