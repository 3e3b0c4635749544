package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Luminous Minimalist: Ethereal & Kinetic - Pristine Mint
val PureWhite = Color(0xFFFFFFFF)
/**
 * Values are 0xAARRGGBB; the leading FF is full alpha, so writing 0xFFFFFF without it gives fully
 * transparent white.
 */
val SoftMintSurface = Color(0xFFF5FAF7) // The Tonal Foundation
val MintCardSurface = Color(0xFFEBF5EF) // Pristine Mint Shade (Light Mode cards)
val MintCardElevated = Color(0xFFDFF0E6) // Elevated Mint Suspension (Light Mode nested cards)
val EmeraldPrimary = Color(0xFF0A8F55) // Ethereal Emerald
val EmeraldDark = Color(0xFF066C40)
val MintContainer = Color(0xFFD1FAE5) // Backing layers
val OnMintContainer = Color(0xFF043A23) // No pure black
val ForestSecondary = Color(0xFF15803D)
val ForestContainer = Color(0xFFDCFCE7) // Pulse Accent: Pristine Pistachio
val OnForestContainer = Color(0xFF052E16) // Deep Forest Ink

/**
 * Dark counterparts below (DarkSignalGreen, DarkRingingAmber, DarkHangupRed) use lighter channel
 * values, e.g. 0x16A34A here versus 0x4ADE80.
 */
val SignalGreen = Color(0xFF16A34A) // Success/Online state
val RingingAmber = Color(0xFFD97706)
val HangupRed = Color(0xFFDC2626)

val ForestInk = Color(0xFF0D2318)
val MutedForest = Color(0xFF4B6B5A)
val MintOutline = Color(0xFFC4DFCE)

// Luminous Minimalist: Obsidian Dark Surface Scale (Kinetic Creme / VoIP Obsidian)
val DarkObsidianBg = Color(0xFF050A07) // Deepest obsidian background
/**
 * Surfaces get lighter with elevation: 0x050A07, 0x0C1611, 0x122119, 0x182C22.
 */
val DarkElevatedSurface = Color(0xFF0C1611) // Elevated layer
val DarkCardSurface = Color(0xFF122119) // Container/Cards
val DarkCardHigh = Color(0xFF182C22) // Elevated components
val DarkOutline = Color(0xFF2B4D3B) // Dark Mode outline
val LuminousEmerald = Color(0xFF22C55E) // Bright Emerald Glow
val BrightMintInk = Color(0xFFF8FAFC) // Pristine Pistachio text
val SecondaryMintInk = Color(0xFFBBE2CB) // Muted text
val DarkEmeraldContainer = Color(0xFF0E3D26)
val DarkSignalGreen = Color(0xFF4ADE80)
val DarkRingingAmber = Color(0xFFFBBF24)
val DarkHangupRed = Color(0xFFF87171)
