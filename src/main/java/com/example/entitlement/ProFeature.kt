/*
 * Lists eleven optional features that can be gated, each with a display name and a one-line
 * summary for presentation.
 */
package com.example.entitlement

/**
 * Declaration order fixes each constant's ordinal and the order returned by values(), so inserting
 * or reordering constants changes both.
 */
enum class ProFeature(val displayName: String, val summary: String) {
    HD_CODECS("Opus & HD Codecs", "Opus 48kHz, G.722, and G.729 audio codecs."),
    TLS_SRTP("TLS & SRTP", "Encrypted TLS SIP signaling and SRTP media."),
    ALWAYS_ON_BACKGROUND("Background Standby", "Persistent background registration and wake-locks."),
    PRIORITY_NOTIFICATIONS("Priority Call Alerts", "Lock-screen full-screen alerts and feature notices."),
    CALL_RECORDING("Local Call Recording", "Record calls locally on your device."),
    VOICEMAIL_ACCESS("Voicemail Access", "Quick-dial PBX voicemail code."),
    CALL_TRANSFER("Call Transfer", "Blind SIP REFER transfers."),
    CALL_CONFERENCING("3-Way Conferencing", "Merge active SIP calls."),
    DND_SCHEDULES("DND Schedules", "Scheduled Do Not Disturb rules."),
    MULTI_ACCOUNT("Multi-Account", "Switch between saved SIP accounts."),
    ADVANCED_AUDIO_INTELLIGENCE("Audio DSP & Diagnostics", "AGC, VAD, CNG, Biometric Lock, and Quality metrics.")
}
