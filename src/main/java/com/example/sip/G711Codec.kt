/*
 * Converts between 16-bit linear PCM samples and single-byte G.711 µ-law and A-law codes, one
 * sample at a time and with no state. Each encoder splits off the sign, clips the magnitude, finds
 * a 3-bit exponent and keeps four mantissa bits; each decoder reverses this.
 */
package com.example.sip

object G711Codec {
    // PCMU (G.711 µ-law)
    fun linearToUlaw(sample: Short): Byte {
        val bias = 0x84
        val clip = 32635
        var sampleInt = sample.toInt()
        val sign = if (sampleInt < 0) {
            sampleInt = -sampleInt
            0x80
        } else {
            0x00
        }
        if (sampleInt > clip) sampleInt = clip
        sampleInt += bias

        // The loop searches for the highest set bit from bit 14 down. Example: sample 1000, biased
        // to 1132, stops at mask 0x400, giving exponent 3 and mantissa (1132 shr 6) and 15 = 1.
        var exponent = 7
        var mask = 0x4000
        while (exponent > 0 && (sampleInt and mask) == 0) {
            exponent--
            mask = mask shr 1
        }

        val mantissa = (sampleInt shr (exponent + 3)) and 0x0F
        return (sign or (exponent shl 4) or mantissa).inv().toByte()
    }

    fun ulawToLinear(ulawByte: Byte): Short {
        val u = ulawByte.toInt().inv() and 0xFF
        val sign = u and 0x80
        val exponent = (u shr 4) and 0x07
        val mantissa = u and 0x0F
        // The bias is rebuilt and then removed, so exponent 3 with mantissa 1 decodes to ((8 +
        // 132) shl 3) - 132 = 988.
        val sample = ((mantissa shl 3) + 0x84) shl exponent
        return (if (sign != 0) -(sample - 0x84) else (sample - 0x84)).toShort()
    }

    // PCMA (G.711 a-law)
    fun linearToAlaw(sample: Short): Byte {
        val keyVal = 0x55.toByte()
        var absSample = sample.toInt()
        // A-law sets the sign bit for non-negative samples, the opposite of the µ-law encoder.
        val sign = if (absSample < 0) {
            absSample = -absSample
            if (absSample > 32767) absSample = 32767
            0x00
        } else {
            0x80
        }

        if (absSample > 32635) {
            absSample = 32635
        }

        val exponent: Int
        val mantissa: Int

        if (absSample < 256) {
            exponent = 0
            mantissa = (absSample shr 4) and 0x0F
        } else {
            var exp = 1
            var boundary = 512
            // Example: 1000 passes only the 512 boundary, giving exponent 2 and mantissa (1000 shr
            // 5) and 15 = 15.
            while (exp < 7 && absSample >= boundary) {
                exp++
                boundary = boundary shl 1
            }
            exponent = exp
            mantissa = (absSample shr (exponent + 3)) and 0x0F
        }

        val aval = (sign or (exponent shl 4) or mantissa).toByte()
        return (aval.toInt() xor keyVal.toInt()).toByte()
    }

    fun alawToLinear(alawByte: Byte): Short {
        var a = alawByte.toInt() and 0xFF
        a = a xor 0x55
        val sign = a and 0x80
        val exponent = (a shr 4) and 0x07
        val mantissa = a and 0x0F

        val sample: Int
        if (exponent == 0) {
            sample = (mantissa shl 4) + 8
        } else {
            // The decoder adds half a step, so exponent 2 with mantissa 15 gives (240 + 264) shl 1
            // = 1008.
            sample = (((mantissa shl 4) + 0x108) shl (exponent - 1))
        }
        return (if (sign != 0) sample.toShort() else (-sample).toShort())
    }
}
