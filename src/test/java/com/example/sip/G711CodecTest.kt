/*
 * Encodes a spread of samples from 0 to ±30000 through u-law and A-law and checks each decoded
 * value against a tolerance.
 */
package com.example.sip

import kotlin.math.abs
import org.junit.Assert.assertTrue
import org.junit.Test

class G711CodecTest {

    @Test
    fun uLawAndALawRoundTripWithinQuantisationError() {
        for (sample in listOf(0, 100, -100, 1000, -1000, 8000, -8000, 30000, -30000)) {
            val s = sample.toShort()
            val ulaw = G711Codec.ulawToLinear(G711Codec.linearToUlaw(s))
            val alaw = G711Codec.alawToLinear(G711Codec.linearToAlaw(s))
            // G.711 keeps about 4 significant bits of the magnitude: the error grows with it.
            val tolerance = maxOf(16, abs(sample) / 16)
            assertTrue("u-law $sample -> $ulaw", abs(ulaw - sample) <= tolerance)
            assertTrue("A-law $sample -> $alaw", abs(alaw - sample) <= tolerance)
        }
    }
}
