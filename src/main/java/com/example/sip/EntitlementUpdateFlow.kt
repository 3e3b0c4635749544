/*
 * Applies a change in Pro status. A loss is deferred with a flag while a call is in progress, or
 * applied at once when the call state is idle. A gain clears the flag and pushes the current
 * settings to diagnostics, audio DSP, battery policy and call intelligence.
 */
package com.example.sip

import com.example.domain.model.CallState

internal suspend fun SipEngine.entitlementUpdateFlow(isProNow: Boolean) {
    if (!isProNow) {
        if (callStateMachine.current() !is CallState.Idle) {
            pendingDowngradeAfterCall = true
            _callEvents.tryEmit("Pro license expired — will downgrade safely after current call ends.")
        } else {
            pendingDowngradeAfterCall = false
            applyProDowngradeNow()
        }
        return
    }
    pendingDowngradeAfterCall = false
    // The settings are read once, so every component below gets the same snapshot.
    val settings = currentSettings
    diagnosticLogger.isEnabled = settings.diagnosticsEnabled
    rtpAudioEngine.updateDspConfig(
        RtpDspConfig(
            settings.audioNormalizationEnabled,
            settings.vadEnabled,
            settings.cngEnabled,
            settings.aecEnabled
        )
    )
    batteryPowerMonitor.refreshPolicy(
        settings.sipOptionsKeepAliveIntervalSec,
        settings.adaptiveHeartbeatEnabled,
        settings.smartBatteryModeEnabled
    )
    callIntelligenceMonitor.setEnabled(settings.callIntelligenceEnabled)
}
