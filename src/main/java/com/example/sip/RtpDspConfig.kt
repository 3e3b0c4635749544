/*
 * Holds four on/off switches for audio processing, all enabled by default.
 */
package com.example.sip

data class RtpDspConfig(
    val normalizationEnabled: Boolean = true,
    val vadEnabled: Boolean = true,
    val cngEnabled: Boolean = true,
    val aecEnabled: Boolean = true,
)
