package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.ProvisioningRepository
import com.example.domain.model.SipRegistrationState
import com.example.entitlement.EntitlementManager
import com.example.entitlement.ProFeature
import com.example.security.AppSettingsPreferences
import com.example.service.PulseNotificationHelper
import com.example.sip.SipEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows one part of PulseSipViewModel: the setters for audio, call and
// background options that save preferences, plus the SIP connect and disconnect actions.
// Members of the class used here but declared elsewhere:
//   val registrationState: StateFlow<SipRegistrationState>
//   fun openUpgradeSheet(feature: ProFeature)
//   fun triggerIncomingCallVerificationTest(autoMiss: Boolean = false)

class PulseSipViewModel(application: Application) : AndroidViewModel(application) {
    private val provisioningRepo: ProvisioningRepository
    private val appSettingsPrefs: AppSettingsPreferences
    private val sipEngine: SipEngine
    private val entitlementManager: EntitlementManager
    val isPro: StateFlow<Boolean>
    /**
     * With no replay, tryEmit drops a message when no one is collecting, and returns false once
     * five messages are waiting for a slow collector.
     */
    private val _snackbarEvents = MutableSharedFlow<String>(extraBufferCapacity = 5)

    fun setAudioNormalizationEnabled(enabled: Boolean) {
        // Only turning a feature on needs Pro; turning it off always goes through, so a user
        // without Pro can still switch off a setting left enabled.
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setAudioNormalizationEnabled(enabled)
        }
    }

    fun setVadEnabled(enabled: Boolean) {
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setVadEnabled(enabled)
        }
    }

    fun setCngEnabled(enabled: Boolean) {
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setCngEnabled(enabled)
        }
    }

    fun setAecEnabled(enabled: Boolean) {
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setAecEnabled(enabled)
        }
    }

    fun setHapticsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            appSettingsPrefs.setHapticsEnabled(enabled)
        }
    }

    fun setVibrationPatterns(inbound: Boolean, answer: Boolean, missed: Boolean) {
        // Any pattern set to true needs Pro; all three false is always allowed.
        if ((inbound || answer || missed) && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setVibrationPatterns(inbound, answer, missed)
        }
    }

    /**
     * Force instantly SIP OPTIONS keep-alive ping packets immediately via SIP Engine.
     */
    fun sendOptionsPingNow() {
        sipEngine.sendOptionsPingNow()
    }

    /**
     * Signs out of the SIP session and returns to the login screen.
     */
    fun signOutToLogin() {
        sipEngine.logOutSession()
        _snackbarEvents.tryEmit("Signed out to SIP Login screen.")
    }

    fun connectSip() {
        viewModelScope.launch {
            // Credentials are read on the IO dispatcher; the rest of this coroutine runs on the
            // view model's main scope.
            val creds = withContext(Dispatchers.IO) {
                provisioningRepo.getSipCredentialsSync()
            }
            // With null or invalid credentials, the entitlement and transport steps are skipped,
            // but connectAndRegister below still runs.
            if (creds != null && creds.isValidForRegistration()) {
                // Entitlement verification prior to registration
                val res = entitlementManager.verifyAndRefreshEntitlement(creds.sipDomain, creds.sipUsername)
                val isProUnlocked = res.isPro

                // Transport and port follow the verified tier, not the stored values; the port is
                // derived from both the stored and the effective transport.
                val effectiveTransport = com.example.entitlement.EntitlementManager.effectiveTransportForTier(creds.transport, isProUnlocked)
                val effectivePort = com.example.entitlement.EntitlementManager.effectivePortForDowngrade(creds.port, creds.transport, effectiveTransport)

                // Credentials are saved only when the tier changed the transport or port, so an
                // unchanged connect writes nothing.
                if (effectiveTransport != creds.transport || effectivePort != creds.port) {
                    provisioningRepo.saveManualCredentials(
                        creds.copy(
                            transport = effectiveTransport,
                            port = effectivePort
                        )
                    )
                }

                // The engine learns the tier before connectAndRegister, so registration uses the
                // current entitlement.
                sipEngine.onEntitlementUpdated(isProUnlocked)
            }
            // A forced reconnect happens only from Error or Offline.
            val shouldForce = registrationState.value is SipRegistrationState.Error || 
                              registrationState.value is SipRegistrationState.Offline
            sipEngine.connectAndRegister(
                keepActive = true,
                forceReconnect = shouldForce
            )
        }
    }

    fun disconnectSip() {
        sipEngine.disconnectSip()
    }

    /**
     * Toggle persistent standby background service (Pro gated).
     */
    fun setBackgroundStandbyEnabled(enabled: Boolean) {
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ALWAYS_ON_BACKGROUND)
            return
        }
        // Enabling starts the service first and then connects without forcing a reconnect;
        // disabling only stops the service and does not call disconnectSip.
        if (enabled) {
            sipEngine.startBackgroundStandbyService()
            sipEngine.connectAndRegister(keepActive = false, forceReconnect = false)
            // A fixed notification id of 18 means that enabling again replaces the existing
            // notification instead of adding a second one.
            PulseNotificationHelper.postFeatureAlertNotification(
                context = getApplication<Application>(),
                title = "Always-On Background Mode Enabled",
                message = "Persistent unswipable notification active for background SIP calls.",
                notificationId = 18,
                action = "BACKGROUND_STANDBY"
            )
            _snackbarEvents.tryEmit("Background SIP standby service active.")
        } else {
            sipEngine.stopBackgroundStandbyService()
            _snackbarEvents.tryEmit("Background SIP standby stopped.")
        }
    }

    /**
     * Set auto-reconnect boot enabled (Pro gated flag).
     */
    fun setAutoReconnectBoot(enabled: Boolean) {
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ALWAYS_ON_BACKGROUND)
            return
        }
        viewModelScope.launch {
            provisioningRepo.updateBackgroundAutoReconnect(enabled)
        }
    }

}
