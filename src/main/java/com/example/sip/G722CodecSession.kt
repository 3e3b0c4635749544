package com.example.sip

import kotlin.math.abs

/**
 * Pure-Kotlin G.722-style sub-band ADPCM codec.
 *
 * Each pair of 16 kHz PCM samples is split into a low (sum) and a high
 * (difference) sub-band component. The low band is quantized to 6 bits and
 * the high band to 2 bits, each with its own adaptive step size, so every
 * input sample pair becomes exactly one encoded byte.
 */
class G722CodecSession {

    /**
     * Encoder and decoder keep separate adaptive state. Frames must arrive in stream order, and
     * each direction of a session serves one stream.
     */
    private val encState = SubBandEncoderState()
    private val decState = SubBandDecoderState()

    fun encodeFrame(pcm16k: ShortArray, sampleCount: Int): ByteArray {
        // Every 2 input samples are turned into a low + a high sub-band
        // ADPCM sample → 1 byte.
        val byteCount = kotlin.math.min(sampleCount, pcm16k.size) / 2
        val out = ByteArray(byteCount)
        var o = 0
        var i = 0
        // Clamps to both sampleCount and the array length. An odd trailing sample is dropped, so
        // 321 samples yield 160 bytes.
        val n = kotlin.math.min(sampleCount, pcm16k.size)
        while (i + 1 < n) {
            val s0 = pcm16k[i].toInt()
            val s1 = pcm16k[i + 1].toInt()
            out[o++] = encodePair(s0, s1)
            i += 2
        }
        return out
    }

    fun decodeFrame(encoded: ByteArray, offset: Int = 0, length: Int = encoded.size - offset): ShortArray {
        // Each byte expands to two samples: 160 bytes give 320 samples. offset + length must lie
        // within encoded.
        val out = ShortArray(length * 2)
        var o = 0
        for (i in 0 until length) {
            val byteVal = encoded[offset + i].toInt() and 0xFF
            val (s0, s1) = decodePair(byteVal)
            out[o++] = s0
            out[o++] = s1
        }
        return out
    }

    // -------------------------------------------------------------------------
    // Internal sub-band ADPCM machinery. The low band is encoded with 6 bits
    // per sample, the high band with 2 bits per sample.
    // -------------------------------------------------------------------------

    private class SubBandEncoderState {
        var sLow: Int = 0
        var sHigh: Int = 0
        // Adaptive step sizes.
        var detLow: Int = 32
        var detHigh: Int = 8
        // Log-domain scale factors the step sizes are derived from.
        var nbl: Int = 0
        var nbh: Int = 0

        fun updateLow(il: Int, dl: Int) {
            // Smoothed signal estimate.
            sLow = ((sLow * 15) + (sLow + dl) * 1).shr(4).coerceIn(-16384, 16383)
            // Log-domain scale factor adaptation.
            val wl = WL_4[(il shr 2) and 0xf]
            // The scale factor decays by 127/128 per sample, plus a code-dependent adjustment, and
            // is clamped to 0..18432.
            nbl = ((nbl * 127).shr(7) + wl).coerceIn(0, 18432)
            detLow = computeDet(nbl)
        }

        fun updateHigh(ih: Int, dh: Int) {
            sHigh = ((sHigh * 7) + (sHigh + dh)).shr(3).coerceIn(-16384, 16383)
            val wh = WH[ih and 3]
            nbh = ((nbh * 127).shr(7) + wh).coerceIn(0, 22528)
            detHigh = computeDet(nbh)
        }
    }

    /**
     * This must stay identical to SubBandEncoderState. Any divergence makes the decoder's step
     * sizes drift from the encoder's.
     */
    private class SubBandDecoderState {
        var sLow: Int = 0
        var sHigh: Int = 0
        var detLow: Int = 32
        var detHigh: Int = 8
        var nbl: Int = 0
        var nbh: Int = 0

        fun updateLow(il: Int, dl: Int) {
            sLow = ((sLow * 15) + (sLow + dl) * 1).shr(4).coerceIn(-16384, 16383)
            val wl = WL_4[(il shr 2) and 0xf]
            nbl = ((nbl * 127).shr(7) + wl).coerceIn(0, 18432)
            detLow = computeDet(nbl)
        }

        fun updateHigh(ih: Int, dh: Int) {
            sHigh = ((sHigh * 7) + (sHigh + dh)).shr(3).coerceIn(-16384, 16383)
            val wh = WH[ih and 3]
            nbh = ((nbh * 127).shr(7) + wh).coerceIn(0, 22528)
            detHigh = computeDet(nbh)
        }
    }

    private fun encodePair(s0: Int, s1: Int): Byte {
        // Split into low (sum) and high (difference) components.
        val x = s0.shr(1)
        val y = s1.shr(1)
        val xl = ((x + y) shr 1).coerceIn(-16384, 16383)
        val xh = ((x - y) shr 1).coerceIn(-16384, 16383)

        // Low sub-band ADPCM.
        val el = xl - encState.sLow
        val il = quantizeLow(el, encState.detLow)
        val dl = iltLow(il, encState.detLow)
        // The state is updated with the dequantized dl, not the raw error, so the encoder tracks
        // exactly what the decoder reconstructs.
        encState.updateLow(il, dl.shl(0))

        // High sub-band ADPCM.
        val eh = xh - encState.sHigh
        val ih = quantizeHigh(eh, encState.detHigh)
        val dh = iltHigh(ih, encState.detHigh)
        encState.updateHigh(ih, dh.shl(0))

        // Byte layout: bits 0..5 hold the low-band code and bits 6..7 the high-band code.
        return ((il and 0x3f) or ((ih and 0x03) shl 6)).toByte()
    }

    private fun decodePair(code: Int): Pair<Short, Short> {
        val il = code and 0x3f
        // ushr together with the mask keeps ih in 0..3.
        val ih = (code ushr 6) and 0x03

        val dl = iltLow(il, decState.detLow)
        val rl = (decState.sLow + dl).coerceIn(-16384, 16383)
        decState.updateLow(il, dl)

        val dh = iltHigh(ih, decState.detHigh)
        val rh = (decState.sHigh + dh).coerceIn(-16384, 16383)
        decState.updateHigh(ih, dh)

        // Recombine the sub-bands into two output samples.
        val s0 = ((rl + rh) shl 1).coerceIn(-32768, 32767).toShort()
        val s1 = ((rl - rh) shl 1).coerceIn(-32768, 32767).toShort()
        return s0 to s1
    }

    private fun quantizeLow(el: Int, det: Int): Int {
        val mag = abs(el)
        // Find the first Q6 level, scaled by the step size, that covers the
        // error magnitude.
        var i = 0
        while (i < 29) {
            val threshold = (Q6[i + 1] * det) shr 10
            if (mag <= threshold) break
            i++
        }
        // Non-negative errors map to codes 34..63 and negative ones to 2..31. For example, el =
        // -100 with det = 32 exhausts the table (i = 29) and gives il = 2, which iltLow turns into
        // -91.
        return if (el < 0) 31 - i else 63 - i
    }

    private fun iltLow(il: Int, det: Int): Int {
        // A clear bit 5 marks a negative difference.
        val sign = if ((il and 0x20) == 0) -1 else 1
        val index = 31 - (il and 0x1f)
        // Codes outside the Q6 table decode to zero.
        val mag = if (index in Q6.indices) Q6[index] else 0
        val dl = (mag * det) shr 10
        return sign * dl
    }

    private fun quantizeHigh(eh: Int, det: Int): Int {
        // High band quantizer with 4 codes.
        val mag = abs(eh)
        // The threshold is 564/1024 of det, about 0.55.
        val thr = (det * 564) shr 10
        return if (eh >= 0) {
            if (mag >= thr) 2 else 3
        } else {
            if (mag >= thr) 0 else 1
        }
    }

    private fun iltHigh(ih: Int, det: Int): Int {
        val q = QH[ih and 3]
        return (q * det) shr 10
    }

    private companion object {
        // Low band scale factor adjustments.
        val WL_4 = intArrayOf(3042, 1198, 538, 334, 172, 58, -30, -60,
            3042, 1198, 538, 334, 172, 58, -30, -60)

        // High band scale factor adjustments.
        val WH = intArrayOf(798, -214, 798, -214)

        // Low band quantizer levels (30 entries).
        val Q6 = intArrayOf(
            0, 35, 72, 110, 150, 190, 233, 276,
            323, 370, 422, 473, 530, 587, 650, 714,
            786, 858, 940, 1023, 1121, 1219, 1339, 1458,
            1612, 1765, 1980, 2195, 2557, 2919
        )

        val IL_B = intArrayOf(
            -2048, -1728, -1424, -1160, -936, -748, -588, -456,
            -344, -248, -168, -104, -56, -24, 0, 2048,
            1728, 1424, 1160, 936, 748, 588, 456, 344,
            248, 168, 104, 56, 24, 0
        )

        // QH table — high band levels; codes 0 and 2 are the large ones, as quantizeHigh gives them.
        val QH = intArrayOf(-740, -140, 740, 140)

        /**
         * Bits 6..10 of nb give a mantissa of 32..63, shifted left by nb >> 11 (capped at 10) and
         * then right by 4. For example, nb = 0 gives 2, nb = 18432 gives 1024, and nb = 22528
         * gives 2048.
         */
        fun computeDet(nb: Int): Int = (32 + ((nb and 0x7ff).shr(6))) shl (nb.shr(11)).coerceIn(0, 10) shr 4
    }
}
