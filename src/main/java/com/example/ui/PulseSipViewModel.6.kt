package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.domain.model.ThemeMode
import com.example.entitlement.ProFeature
import com.example.security.AppSettingsPreferences
import com.example.service.PulseNotificationHelper
import com.example.sip.SipEngine
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PulseSipViewModel(application: Application) : AndroidViewModel(application) {

    private val appSettingsPrefs = AppSettingsPreferences(application)
    private val sipEngine = SipEngine(application)
    /**
     * Read synchronously by every gate below. Each check sees the value at call time, not when the
     * coroutine runs.
     */
    private val isPro: StateFlow<Boolean> = billingManager.isPro
    private val _snackbarEvents = MutableSharedFlow<String>()

    fun setOptionsKeepAliveEnabled(enabled: Boolean) {
        viewModelScope.launch {
            appSettingsPrefs.setOptionsKeepAliveEnabled(enabled)
            // The message follows the saved value, not the previous one.
            _snackbarEvents.tryEmit(
                if (enabled) "SIP OPTIONS keep-alive pings enabled."
                else "SIP OPTIONS keep-alive pings disabled."
            )
        }
    }

    fun setOptionsKeepAliveIntervalSec(seconds: Int) {
        viewModelScope.launch {
            appSettingsPrefs.setOptionsKeepAliveIntervalSec(seconds)
        }
    }

    fun setAdaptiveHeartbeatEnabled(enabled: Boolean) {
        // Only turning the feature on needs Pro. Turning it off is never blocked, so a non-Pro
        // user can still switch it off. The early return means nothing is saved.
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setAdaptiveHeartbeatEnabled(enabled)
            if (enabled) {
                // The alert is posted only when enabling. Its id and tag (13, "POWER_MODE") differ
                // from those of the other feature alerts here (14 to 17).
                PulseNotificationHelper.postFeatureAlertNotification(
                    context = getApplication(),
                    title = "Adaptive Battery Heartbeat Enabled",
                    message = "SIP keep-alive interval dynamically scales during low battery.",
                    id = 13,
                    tag = "POWER_MODE"
                )
            }
            _snackbarEvents.tryEmit(
                if (enabled) "Adaptive battery heartbeat enabled."
                else "Adaptive battery heartbeat disabled (using fixed interval)."
            )
        }
    }

    fun setSmartBatteryModeEnabled(enabled: Boolean) {
        // Same gate as the other Pro toggles: only enabling opens the upgrade sheet.
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setSmartBatteryModeEnabled(enabled)
            if (enabled) {
                PulseNotificationHelper.postFeatureAlertNotification(
                    context = getApplication(),
                    title = "Smart Battery Mode Enabled",
                    message = "SDP audio drops to low-CPU 8kHz narrowband when battery falls below 20%.",
                    id = 14,
                    tag = "SMART_BATTERY"
                )
            }
            _snackbarEvents.tryEmit(
                if (enabled) "Smart Battery Mode (<20% narrowband audio) enabled."
                else "Smart Battery Mode disabled."
            )
        }
    }

    fun setCallIntelligenceEnabled(enabled: Boolean) {
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setCallIntelligenceEnabled(enabled)
            if (enabled) {
                PulseNotificationHelper.postFeatureAlertNotification(
                    context = getApplication(),
                    title = "Call Intelligence Enabled",
                    message = "Monitoring Wi-Fi & LTE quality with 5-minute anti-flap SIP transport failover.",
                    id = 15,
                    tag = "CALL_INTELLIGENCE"
                )
            }
            _snackbarEvents.tryEmit(
                if (enabled) "Call Intelligence (Wi-Fi/LTE 5m monitor) enabled."
                else "Call Intelligence disabled."
            )
        }
    }

    /**
     * A manual probe needs Pro every time. There is no off case to let through.
     */
    fun triggerNetworkProbeNow() {
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        // Called directly rather than in viewModelScope, so it runs on the caller's thread.
        sipEngine.triggerNetworkProbeNow()
    }

    fun setThemeMode(mode: ThemeMode) {
        viewModelScope.launch {
            appSettingsPrefs.setThemeMode(mode)
        }
    }

    fun setBiometricLockEnabled(enabled: Boolean) {
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setBiometricLockEnabled(enabled)
            if (enabled) {
                PulseNotificationHelper.postFeatureAlertNotification(
                    context = getApplication(),
                    title = "Biometric App & Vault Lock Active",
                    message = "Dialer launch & AES-256 credential controls now require biometric verification.",
                    id = 16,
                    tag = "BIOMETRIC_LOCK"
                )
            }
            _snackbarEvents.tryEmit(
                if (enabled) "Biometric app & vault protection enabled."
                else "Biometric protection disabled."
            )
        }
    }

    /**
     * Unlike the other toggles, this one needs Pro both to enable and to disable. A non-Pro user
     * cannot change the stored value either way.
     */
    fun setGlobalCallRecordingEnabled(enabled: Boolean) {
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.CALL_RECORDING)
            return
        }
        viewModelScope.launch {
            // The preference is written before the alert is posted. The notification only appears
            // after the new value is stored.
            appSettingsPrefs.setGlobalCallRecordingEnabled(enabled)
            if (enabled) {
                PulseNotificationHelper.postFeatureAlertNotification(
                    context = getApplication(),
                    title = "Auto Call Recording Active",
                    message = "Answered SIP calls are automatically recorded to local private WAV storage.",
                    id = 17,
                    tag = "CALL_RECORDING_POLICY"
                )
            }
            _snackbarEvents.tryEmit(
                if (enabled) "Auto call recording enabled for active calls."
                else "Auto recording disabled."
            )
        }
    }

    /**
     * Saving any code needs Pro, and it opens the voicemail-specific upgrade sheet.
     */
    fun setVoicemailAccessCode(code: String) {
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.VOICEMAIL_ACCESS)
            return
        }
        viewModelScope.launch {
            // The code is stored exactly as passed in. The confirmation is emitted only after the
            // write returns.
            appSettingsPrefs.setVoicemailAccessCode(code)
            _snackbarEvents.tryEmit("Voicemail access code saved.")
        }
    }

}
