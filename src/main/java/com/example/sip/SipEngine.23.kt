package com.example.sip

import android.content.Context
import android.content.Intent
import com.example.domain.model.AppFeatureSettings
import com.example.entitlement.EntitlementManager
import com.example.security.AppSettingsPreferences
import com.example.security.SipCredentialVault
import com.example.service.CallIntelligenceMonitor
import com.example.service.PulseNotificationHelper
import com.example.service.SipKeepaliveService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SipEngine(
    private val context: Context,
    internal val vault: SipCredentialVault,
    private val appSettingsPreferences: AppSettingsPreferences,
    internal val callIntelligenceMonitor: CallIntelligenceMonitor,
    private val rtpAudioEngine: RtpAudioEngine,
    private val _isStandbyServiceActive: MutableStateFlow<Boolean>,
    @Volatile internal var currentSettings: AppFeatureSettings,
    private val registrationMutex: Mutex
) {
    companion object

    /** Enforces free-tier caps immediately after entitlement loss. */
    internal suspend fun applyProDowngradeNow() {
        // A failure to start the service is swallowed so the remaining downgrade steps still run.
        runCatching {
            context.startService(
                Intent(context, SipKeepaliveService::class.java).apply {
                    action = "com.example.action.STOP_STANDBY"
                }
            )
        }
        _isStandbyServiceActive.value = false
        callIntelligenceMonitor.setEnabled(false)
        rtpAudioEngine.updateDspConfig(
            RtpDspConfig(
                false,
                false,
                false,
                currentSettings.aecEnabled
            )
        )
        val freeCodecs = EntitlementManager.filterCodecsForTier(
            currentSettings.selectedCodecs,
            false
        )
        // Preferences are written before the credentials are read, so the free-tier caps stay in
        // place even when a credential check returns early.
        appSettingsPreferences.setSelectedCodecs(freeCodecs)
        appSettingsPreferences.setAlwaysOnPriorityMode(false)
        appSettingsPreferences.setGlobalCallRecordingEnabled(false)
        appSettingsPreferences.setAdaptiveHeartbeatEnabled(false)
        appSettingsPreferences.setSmartBatteryModeEnabled(false)
        appSettingsPreferences.setCallIntelligenceEnabled(false)
        // If the credentials can't be decrypted, the user is still told about the downgrade, but
        // nothing is re-registered. The preference changes above have already been saved.
        val creds = runCatching { vault.decryptForSession() }.getOrNull()
            ?: run {
                PulseNotificationHelper.postFeatureAlertNotification(
                    context,
                    "PulseSIP Pro Expired",
                    "Downgraded to Free Tier (PCMA/PCMU \u00b7 UDP/TCP). Always-On background standby stopped.",
                    99,
                    "SIP_ACCOUNT",
                    true
                )
                return
            }
        if (!creds.isValidForRegistration()) {
            PulseNotificationHelper.postFeatureAlertNotification(
                context,
                "PulseSIP Pro Expired",
                "Downgraded to Free Tier (PCMA/PCMU \u00b7 UDP/TCP). Always-On background standby stopped.",
                99,
                "SIP_ACCOUNT",
                true
            )
            return
        }
        val effectiveTransport = EntitlementManager.effectiveTransportForTier(
            creds.transport,
            false
        )
        // The port depends on both the old and the new transport, so a port that only suits the
        // old transport can be replaced.
        val effectivePort = EntitlementManager.effectivePortForDowngrade(
            creds.port,
            creds.transport,
            effectiveTransport
        )
        val sanitized = creds.copy(
            transport = effectiveTransport,
            port = effectivePort
        )
        // The vault is rewritten only when the transport or port actually changed. A failed save
        // is ignored, and registration still uses the sanitized values.
        if (sanitized != creds) {
            runCatching { vault.saveAndEncrypt(sanitized) }
        }
        // If the settings can't be read, the session counts as unauthenticated and registration is
        // skipped.
        val isAuthed = runCatching {
            appSettingsPreferences.settingsFlow.first().isSessionAuthenticated
        }.getOrElse { false }
        if (isAuthed) {
            // Holding registrationMutex keeps this re-registration from overlapping other
            // registration attempts.
            registrationMutex.withLock {
                registerWithCredentials(sanitized)
            }
        }
        PulseNotificationHelper.postFeatureAlertNotification(
            context,
            "PulseSIP Pro Expired",
            "Downgraded to Free Tier (PCMA/PCMU \u00b7 UDP/TCP). Always-On background standby stopped.",
            99,
            "SIP_ACCOUNT",
            true
        )
    }

}
