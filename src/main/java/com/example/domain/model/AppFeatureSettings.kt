/*
 * Immutable bundle of the app's feature settings, with a default for every field so a bare
 * constructor call yields a complete configuration; one method derives whether do-not-disturb
 * currently applies.
 */
package com.example.domain.model

data class AppFeatureSettings(
    val diagnosticsEnabled: Boolean = false,
    val selectedCodecs: List<AudioCodec> = AudioCodec.defaultSelection,
    val dndEnabled: Boolean = false,
    val alwaysOnPriorityMode: Boolean = false,
    val isSessionAuthenticated: Boolean = false,
    val sipOptionsKeepAliveEnabled: Boolean = true,
    val sipOptionsKeepAliveIntervalSec: Int = 15,
    val themeMode: ThemeMode = ThemeMode.LIGHT_EMERALD,
    val biometricLockEnabled: Boolean = false,
    val adaptiveHeartbeatEnabled: Boolean = true,
    val smartBatteryModeEnabled: Boolean = true,
    val globalCallRecordingEnabled: Boolean = false,
    val voicemailAccessCode: String = "",
    val audioNormalizationEnabled: Boolean = true,
    val vadEnabled: Boolean = true,
    val cngEnabled: Boolean = true,
    val aecEnabled: Boolean = true,
    val hapticsEnabled: Boolean = true,
    val vibrationInboundEnabled: Boolean = true,
    val vibrationAnswerEnabled: Boolean = true,
    val vibrationMissedEnabled: Boolean = true,
    val callIntelligenceEnabled: Boolean = true,
    val dndSchedule: DndScheduleConfig = DndScheduleConfig(),
    val hasRequestedStartupPermissions: Boolean = false,
    val hasDismissedBatteryPrompt: Boolean = false
) {
    /**
     * Manual DND wins outright; otherwise the schedule counts only when isPro is true, which is
     * the default. For example, dndEnabled false with an active schedule gives true, but false
     * when isPro is false. Short-circuiting skips isActiveNow() in both cases.
     */
    fun isEffectiveDndActive(isPro: Boolean = true): Boolean {
        return dndEnabled || (isPro && dndSchedule.isActiveNow())
    }
}
