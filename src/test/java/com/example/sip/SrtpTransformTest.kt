package com.example.sip

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class SrtpTransformTest {

    private fun rtp(seq: Int, payload: ByteArray) = ByteArray(12 + payload.size).also {
        it[0] = 0x80.toByte(); it[1] = 0; it[2] = (seq shr 8).toByte(); it[3] = seq.toByte()
        it[11] = 0x42
        payload.copyInto(it, 12)
    }

    @Test
    fun sdesKeyFromTheOfferDecryptsWhatTheSenderProtected() {
        val offered = SdesCryptoAttribute.generate(1)
        // The answerer knows the key only from the a=crypto line.
        val parsed = SdesCryptoAttribute.parse(offered.toSdpAttributeLine())!!
        val sender = SrtpTransform(offered.masterKey, offered.masterSalt)
        val receiver = SrtpTransform(parsed.masterKey, parsed.masterSalt)

        val plain = rtp(0xFFFF, "hello voice".toByteArray())
        val protected = sender.protect(plain)!!
        assertArrayEquals(plain.copyOf(12), protected.copyOf(12))
        assertArrayEquals(plain, receiver.unprotect(protected))
        // Replayed packet is refused.
        assertNull(receiver.unprotect(protected))

        // The next packet wraps the sequence number (ROC 1) and still authenticates.
        val wrapped = sender.protect(rtp(0, "after wrap".toByteArray()))!!
        assertNotNull(receiver.unprotect(wrapped.copyOf()))

        // A flipped payload bit fails authentication.
        val tampered = sender.protect(rtp(1, "x".toByteArray()))!!.also { it[12] = (it[12].toInt() xor 1).toByte() }
        assertNull(receiver.unprotect(tampered))
        // A receiver with another key refuses the packet.
        val stranger = SdesCryptoAttribute.generate(1)
        assertNull(SrtpTransform(stranger.masterKey, stranger.masterSalt).unprotect(sender.protect(rtp(2, byteArrayOf(1)))!!))
    }
}
