package com.example.audio

import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Lightweight PCM16 mono DSP helpers for call-audio processing.
 */
object VoiceDspProcessor {

    /** Computes normalized RMS loudness in [0f, 1f] from signed PCM16 input. */
    fun computeRms(samples: ShortArray, count: Int): Float {
        // count must not exceed samples.size. A full-scale square wave gives about 1.
        if (count <= 0) return 0f
        var sumSquares = 0.0
        for (i in 0 until count) {
            val sample = samples[i].toDouble()
            sumSquares += sample * sample
        }
        return (sqrt(sumSquares / count) / Short.MAX_VALUE.toDouble()).toFloat().coerceIn(0f, 1f)
    }

    /**
     * Applies smoothed RMS normalization to keep speech around a stable level.
     * @return applied smoothed gain for the frame.
     */
    fun applyNormalization(
        samples: ShortArray,
        count: Int,
        previousGain: Float,
        targetRms: Float = 0.14f
    ): Float {
        if (count <= 0) return previousGain
        val rms = computeRms(samples, count)
        // Frames below 0.005 RMS are treated as silence and pull the gain toward 1, so quiet gaps
        // are not boosted.
        val desiredGain = if (rms > 0.005f) {
            (targetRms / rms).coerceIn(0.75f, 2.4f)
        } else {
            1.0f
        }
        // Gain moves 10% toward the target each frame; from 1.0 toward 2.0 it becomes 1.1.
        val smoothed = previousGain * 0.90f + desiredGain * 0.10f
        for (i in 0 until count) {
            val adjusted = (samples[i] * smoothed).toInt()
            samples[i] = adjusted.coerceIn(-32767, 32767).toShort()
        }
        return smoothed
    }

    /** Returns true when frame loudness reaches the configured activity threshold. */
    fun hasVoiceActivity(samples: ShortArray, count: Int, thresholdRms: Float = 0.008f): Boolean {
        return computeRms(samples, count) >= thresholdRms
    }

    /**
     * Produces low-amplitude comfort noise for non-speech frames.
     */
    fun fillComfortNoise(samples: ShortArray, count: Int, amplitude: Int = 28) {
        val safeAmp = amplitude.coerceIn(10, 180)
        for (i in 0 until count) {
            // Values are uniform in [-safeAmp, safeAmp], with safeAmp kept in 10..180.
            samples[i] = Random.nextInt(-safeAmp, safeAmp + 1).toShort()
        }
    }

    /**
     * Linear resampler for PCM16 mono.
     * Returns a new array sized by input count and sample-rate ratio.
     */
    fun resampleLinear(
        input: ShortArray,
        inputCount: Int,
        fromRate: Int,
        toRate: Int
    ): ShortArray {
        if (inputCount <= 0 || fromRate <= 0 || toRate <= 0 || fromRate == toRate) {
            // copyOf pads with zeros when inputCount exceeds input.size.
            return input.copyOf(inputCount.coerceAtLeast(0))
        }

        // For example, 160 samples from 8000 to 16000 Hz gives 320.
        val outputCount = ((inputCount.toLong() * toRate) / fromRate).toInt().coerceAtLeast(1)
        val output = ShortArray(outputCount)
        // The step maps the first and last output samples onto the first and last input samples,
        // here 159/319.
        val step = (inputCount - 1).toFloat() / (outputCount - 1).coerceAtLeast(1)
        for (i in 0 until outputCount) {
            val position = i * step
            val left = position.toInt().coerceIn(0, inputCount - 1)
            val right = (left + 1).coerceIn(0, inputCount - 1)
            val frac = position - left
            val interpolated = input[left] + (input[right] - input[left]) * frac
            output[i] = interpolated.toInt().coerceIn(-32767, 32767).toShort()
        }
        return output
    }

    /**
     * Mixes TX/RX frames into mono PCM16 little-endian output buffer.
     */
    fun mixPcmStreams(tx: ShortArray, rx: ShortArray, count: Int, out: ByteArray) {
        // out must hold at least count * 2 bytes; tx or rx samples past their size count as 0.
        var o = 0
        for (i in 0 until count) {
            val mixed = ((if (i < tx.size) tx[i].toInt() else 0) +
                    (if (i < rx.size) rx[i].toInt() else 0)) / 2
            val clamped = mixed.coerceIn(-32767, 32767)
            out[o++] = (clamped and 0xFF).toByte()
            out[o++] = ((clamped shr 8) and 0xFF).toByte()
        }
    }
}
