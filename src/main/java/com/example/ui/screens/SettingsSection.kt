/*
 * Lists the settings sections. While the biometric lock is on, openProtectedOrDirect sends
 * SIP_ACCOUNT, BIOMETRIC_LOCK and SECURITY_VAULT to the unlock request first.
 */
package com.example.ui.screens

enum class SettingsSection {
    SIP_ACCOUNT,
    SIP_KEEPALIVE,
    POWER_MODE,
    SMART_BATTERY,
    CALL_INTELLIGENCE,
    BACKGROUND_STANDBY,
    ALWAYS_ON_PRIORITY,
    AVAILABILITY_DND,
    AUDIO_CODECS,
    AUDIO_DSP,
    CALL_RECORDING_POLICY,
    VOICEMAIL_ACCESS,
    RINGTONE,
    VIBRATION_HAPTICS,
    THEME_APPEARANCE,
    BIOMETRIC_LOCK,
    SECURITY_VAULT,
    DIAGNOSTICS,
    PERMISSIONS_HEALTH,
    ABOUT,
}
