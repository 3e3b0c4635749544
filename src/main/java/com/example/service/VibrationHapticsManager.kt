package com.example.service

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Centralized utility for device haptic feedback.
 * Supports both the legacy and the waveform-based Vibrator API (SDK 26+).
 */
class VibrationHapticsManager(private val context: Context) {

    /**
     * Resolved on first use and null when the device exposes no vibrator service. Android 12+ goes
     * through VibratorManager.
     */
    private val vibrator: Vibrator? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vm?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    /**
     * Starts a repeating pulse-pattern representing incoming call notifications.
     * @param enabled Whether vibration is enabled.
     */
    fun startInboundCallVibration(enabled: Boolean) {
        if (!enabled) return
        val vib = vibrator ?: return
        if (!vib.hasVibrator()) return

        // Any exception is swallowed, so a failure just means no vibration.
        runCatching {
            // Pulse-pause-pulse waveform pattern
            val timings = longArrayOf(0, 450, 250, 450, 1200)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Amplitudes must match timings in length. Timings alternate off and on, starting
                // with off, and amplitudes run from 1 to 255.
                val amplitudes = intArrayOf(0, 220, 0, 255, 0)
                // Repeating from index 0 loops the whole 2350 ms cycle (450 + 250 + 450 + 1200)
                // until stopAllVibrations cancels it.
                vib.vibrate(VibrationEffect.createWaveform(timings, amplitudes, 0)) // Index 0 triggers repeating loops
            } else {
                // Before Android 8, amplitudes are ignored and only on/off timing applies.
                @Suppress("DEPRECATION")
                vib.vibrate(timings, 0)
            }
        }
    }

    /**
     * Instantaneously stops and cancels active vibration cycles.
     */
    fun stopAllVibrations() {
        runCatching {
            vibrator?.cancel()
        }
    }

    /**
     * Triggers a short double-click feedback pulse when an outbound call is answered.
     */
    fun triggerOutboundAnsweredVibration(enabled: Boolean) {
        if (!enabled) return
        val vib = vibrator ?: return
        if (!vib.hasVibrator()) return

        runCatching {
            // Short double-click pulse sequence: pulse-pause-pulse
            val timings = longArrayOf(0, 45, 55, 75)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val amplitudes = intArrayOf(0, 170, 0, 240)
                // With -1 there is no repeat. The pattern runs once for 175 ms.
                vib.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(timings, -1)
            }
        }
    }

    /**
     * Triggers a two-pulse pattern alerting the user of a cancelled/missed incoming call.
     */
    fun triggerMissedCallVibration(enabled: Boolean) {
        if (!enabled) return
        val vib = vibrator ?: return
        if (!vib.hasVibrator()) return

        runCatching {
            // Two pulses: (0ms Delay, 180ms ON, 110ms OFF, 320ms ON)
            val timings = longArrayOf(0, 180, 110, 320)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val amplitudes = intArrayOf(0, 210, 0, 140)
                // Plays once, lasting 610 ms in total.
                vib.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(timings, -1)
            }
        }
    }

    /**
     * Triggers a single short click.
     */
    fun triggerSoftClick(enabled: Boolean) {
        if (!enabled) return
        val vib = vibrator ?: return
        if (!vib.hasVibrator()) return

        runCatching {
            // Android 10+ uses the device's tuned click. Older devices fall back to an 18 ms
            // pulse, at amplitude 110 where supported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                vib.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib.vibrate(VibrationEffect.createOneShot(18, 110))
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(18)
            }
        }
    }
}
