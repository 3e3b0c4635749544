package com.example.sip

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertTrue
import org.junit.Test

class G722CodecSessionTest {

    /** Mean absolute error of the second half, after both step sizes have adapted. */
    private fun roundTripError(pcm: ShortArray): Double {
        val codec = G722CodecSession()
        val decoded = codec.decodeFrame(codec.encodeFrame(pcm, pcm.size))
        return (pcm.size / 2 until pcm.size).map { abs(pcm[it] - decoded[it]) }.average()
    }

    @Test
    fun bothSubBandsFollowTheSignal() {
        // A sharp downward step lives in the low band: its step size must grow to reach it.
        val step = ShortArray(640) { if (it < 40) 0 else -8000 }
        assertTrue("low band", roundTripError(step) < 100)
        // A 6 kHz tone lives in the high band.
        val tone = ShortArray(640) { (2000 * sin(2 * PI * 6000 * it / 16000)).toInt().toShort() }
        assertTrue("high band", roundTripError(tone) < 700)
    }
}
