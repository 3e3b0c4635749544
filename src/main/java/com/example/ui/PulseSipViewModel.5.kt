package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.CallRecordingEntity
import com.example.data.repository.CallRecordingsRepository
import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.AudioCodec
import com.example.domain.model.DndScheduleConfig
import com.example.entitlement.EntitlementManager
import com.example.entitlement.ProFeature
import com.example.security.AppSettingsPreferences
import com.example.security.RingtonePreferences
import com.example.service.DndQuickTileService
import com.example.service.PulseNotificationHelper
import com.example.sip.SipEngine
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Snackbar messages go through tryEmit, which never suspends. A burst beyond the 10 buffered
 * messages, or a message sent while nothing is collecting, is dropped.
 */
class PulseSipViewModel(application: Application) : AndroidViewModel(application) {

    // Database & Local Cache
    private val recordingsRepo: CallRecordingsRepository
    private val diagnosticLogger: DiagnosticLogger

    // Rings & Settings
    private val ringtonePrefs: RingtonePreferences
    private val appSettingsPrefs: AppSettingsPreferences


    // Pro Entitlement
    val isPro: StateFlow<Boolean>

    // SIP engine
    val sipEngine: SipEngine

    // Snackbar events stream
    private val _snackbarEvents = MutableSharedFlow<String>(extraBufferCapacity = 10)

    /* --- Calls Recording / Transfer / Conferencing --- */

    fun deleteCallRecording(recording: CallRecordingEntity) {
        viewModelScope.launch {
            recordingsRepo.deleteRecording(recording)
            _snackbarEvents.tryEmit("Deleted recording.")
        }
    }

    // Call Transfer
    fun transferCall(target: String) {
        // The Pro check runs before input validation, so a non-Pro user gets the upgrade sheet
        // even for a blank target.
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.CALL_TRANSFER)
            return
        }
        if (target.isBlank()) {
            _snackbarEvents.tryEmit("Enter a target extension or SIP URI to transfer.")
            return
        }
        sipEngine.transferCall(target)
    }

    fun startConsultativeCall(target: String) {
        if (!isPro.value) {
            // Consultative calls are gated under the same Pro feature as blind transfer.
            openUpgradeSheet(ProFeature.CALL_TRANSFER)
            return
        }
        if (target.isBlank()) {
            _snackbarEvents.tryEmit("Enter a target extension or SIP URI to consult.")
            return
        }
        sipEngine.startConsultativeCall(target)
    }

    fun completeWarmTransfer() {
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.CALL_TRANSFER)
            return
        }
        sipEngine.completeWarmTransfer()
    }

    // Three-way Calls Conferencing
    fun startThreeWayConference(target: String) {
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.CALL_CONFERENCING)
            return
        }
        if (target.isBlank()) {
            _snackbarEvents.tryEmit("Enter a third-party extension or SIP URI to merge.")
            return
        }
        sipEngine.startThreeWayConference(target)
    }

    /* --- Ringtones Settings --- */

    fun saveCustomRingtone(uriString: String?, title: String?) {
        viewModelScope.launch {
            ringtonePrefs.saveCustomRingtone(uriString, title)
            // A null title is shown as "System Default".
            _snackbarEvents.tryEmit("Inbound ringtone updated: ${title ?: "System Default"}")
        }
    }

    /* --- Diagnostics & Advanced Settings --- */

    fun setDiagnosticsEnabled(enabled: Boolean) {
        // Only enabling is gated, so a non-Pro user can always turn diagnostics off.
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ADVANCED_AUDIO_INTELLIGENCE)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setDiagnosticsEnabled(enabled)
            // The preference keeps the requested value, but the logger runs only while Pro is
            // active, so a stored "on" has no effect for a non-Pro user.
            diagnosticLogger.setEnabled(enabled && isPro.value)
            _snackbarEvents.tryEmit(if (enabled) "On-demand diagnostics enabled." else "Diagnostics turned off.")
        }
    }

    fun toggleCodecSelection(codec: AudioCodec) {
        // The gate applies to both adding and removing a non-free codec, so a non-Pro user can't
        // change the selection of HD codecs either way.
        if (codec !in EntitlementManager.FREE_CODECS && !isPro.value) {
            openUpgradeSheet(ProFeature.HD_CODECS)
            return
        }
        viewModelScope.launch {
            val current = featureSettings.value.selectedCodecs
            val next = if (codec in current) {
                // Here the codec is selected and is the only one left, so removing it would leave
                // no codec enabled.
                if (current.size <= 1) {
                    _snackbarEvents.tryEmit("At least one audio codec must remain enabled.")
                    return@launch
                }
                current.filter { it != codec }
            } else {
                // Appends at the end, so the new codec comes after the existing selection order.
                current + codec
            }
            appSettingsPrefs.setSelectedCodecs(next)
        }
    }

    /* --- Pro Availability & DND Mode Setters --- */

    fun setDndEnabled(enabled: Boolean) {
        viewModelScope.launch {
            appSettingsPrefs.setDndEnabled(enabled)
            // Notify Android's Quick Settings Tile framework to refresh its UI
            DndQuickTileService.requestTileSync(getApplication<Application>())
            // Notify user of DND status
            if (enabled) {
                PulseNotificationHelper.postFeatureAlertNotification(
                    context = getApplication<Application>(),
                    title = "Do Not Disturb Enabled",
                    message = "Incoming SIP calls are rejected with 486 Busy and logged as missed.",
                    notificationId = 10,
                    category = "AVAILABILITY_DND"
                )
            }
            _snackbarEvents.tryEmit(if (enabled) "Do Not Disturb enabled — incoming SIP calls rejected silently." else "Do Not Disturb turned off.")
        }
    }

    /**
     * Every schedule change is gated, including one that disables the schedule.
     */
    fun setDndSchedule(schedule: DndScheduleConfig) {
        if (!isPro.value) {
            openUpgradeSheet(ProFeature.DND_SCHEDULES)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setDndSchedule(schedule)
            if (schedule.enabled) {
                PulseNotificationHelper.postFeatureAlertNotification(
                    context = getApplication<Application>(),
                    title = "DND Automation Schedule Active",
                    message = "Automated quiet hours: ${schedule.summaryLabel()}",
                    notificationId = 11,
                    category = "AVAILABILITY_DND"
                )
            }
            _snackbarEvents.tryEmit("DND schedule updated: ${schedule.summaryLabel()}")
        }
    }

    fun setAlwaysOnPriorityMode(enabled: Boolean) {
        // Only enabling is gated, and disabling only saves the preference.
        if (enabled && !isPro.value) {
            openUpgradeSheet(ProFeature.ALWAYS_ON_BACKGROUND)
            return
        }
        viewModelScope.launch {
            appSettingsPrefs.setAlwaysOnPriorityMode(enabled)
            if (enabled) {
                // Start standby priority service
                sipEngine.startBackgroundStandbyService()
                PulseNotificationHelper.postFeatureAlertNotification(
                    context = getApplication<Application>(),
                    title = "Always-On Priority Mode Active",
                    message = "CPU & low-latency Wi-Fi wake locks are engaged for instant inbound SIP rings.",
                    notificationId = 12,
                    category = "ALWAYS_ON_PRIORITY"
                )
                _snackbarEvents.tryEmit("Advanced Always-On Priority Mode active.")
            } else {
                _snackbarEvents.tryEmit("Advanced Always-On Priority Mode disabled.")
            }
        }
    }
}
