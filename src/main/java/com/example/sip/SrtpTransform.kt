/*
 * Implements SRTP AES counter-mode encryption with an 80-bit HMAC-SHA1 tag. Session keys are
 * derived once from the master key and salt; protect encrypts the payload and appends the tag, and
 * unprotect checks the tag before decrypting. Packet indexes join a rollover counter to the 16-bit
 * RTP sequence, and both entry points are @Synchronized because they use the same sLastSeq, roc
 * and replayWindow fields. Receive-side state changes only after a tag verifies, so forged or
 * replayed packets leave it untouched.
 */
package com.example.sip

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Minimal RFC 3711 AES-CM / HMAC-SHA1-80 SRTP transform.
 *
 * The class instances are directional: call [protect] only on the sender stream
 * and [unprotect] only on the receiver stream so SRTP ROC/replay state stays
 * monotonic for each SSRC.
 */
class SrtpTransform(
    masterKey: ByteArray,
    masterSalt: ByteArray
) {
    /**
     * Derived session keys: a 16-byte AES key, a 20-byte HMAC key and a 14-byte salt.
     */
    private val encKey: ByteArray
    private val authKey: ByteArray
    private val sessionSalt: ByteArray

    // SRTP ROC (Rollover Counter): how many times the 16-bit seq has wrapped.
    private var sLastSeq: Int = -1
    /**
     * roc counts sequence wraps; sLastSeq is -1 until the first packet.
     */
    private var roc: Long = 0L
    /**
     * Bit n set means the packet n indexes below the highest accepted one was already seen; 64
     * positions are tracked.
     */
    private var replayWindow: Long = 0L

    init {
        // The master key must be 16 bytes and the salt 14; otherwise construction throws, which
        // SipEngine catches to fall back to RTP.
        require(masterKey.size == AES_KEY_LEN) { "SRTP master key must be 16 bytes" }
        require(masterSalt.size == SALT_LEN) { "SRTP master salt must be 14 bytes" }
        // Labels 0, 1 and 2 derive the encryption key, the authentication key and the salt.
        encKey = deriveKey(masterKey, masterSalt, label = 0x00, outputLen = AES_KEY_LEN)
        authKey = deriveKey(masterKey, masterSalt, label = 0x01, outputLen = AUTH_KEY_LEN)
        sessionSalt = deriveKey(masterKey, masterSalt, label = 0x02, outputLen = SALT_LEN)
    }

    /**
     * Encrypts the RTP payload (the header, including any extension, stays in clear)
     * and appends the 80-bit authentication tag.
     * Returns the SRTP packet, or null if [rtpPacket] is malformed.
     */
    @Synchronized
    fun protect(rtpPacket: ByteArray, length: Int = rtpPacket.size): ByteArray? {
        // Rejects packets shorter than a fixed RTP header or a length beyond the array.
        if (length < 12 || length > rtpPacket.size) return null
        val headerLen = computeRtpHeaderLength(rtpPacket, length) ?: return null

        // Read sequence number and SSRC from the RTP header
        val seq = ((rtpPacket[2].toInt() and 0xFF) shl 8) or (rtpPacket[3].toInt() and 0xFF)
        // The SSRC is read from bytes 8-11 as an unsigned 32-bit value held in a Long; the
        // sequence number comes from bytes 2-3.
        val ssrc =
            ((rtpPacket[8].toLong() and 0xFF) shl 24) or
            ((rtpPacket[9].toLong() and 0xFF) shl 16) or
            ((rtpPacket[10].toLong() and 0xFF) shl 8) or
            (rtpPacket[11].toLong() and 0xFF)

        // Compute the SRTP index, advancing the sender ROC on sequence wrap
        val srtpIndex = estimateIndexAndAdvanceTx(seq)

        // The output is the packet followed by a 10-byte tag.
        val out = ByteArray(length + AUTH_TAG_LEN)
        System.arraycopy(rtpPacket, 0, out, 0, headerLen)

        val encStartOffset = headerLen
        val encLen = length - headerLen
        // A header-only packet is not encrypted but still gets a tag.
        if (encLen > 0) {
            val keystream = generateKeystream(ssrc, srtpIndex, encLen)
            for (i in 0 until encLen) {
                out[encStartOffset + i] = (rtpPacket[encStartOffset + i].toInt() xor keystream[i].toInt()).toByte()
            }
        }

        // Example: index (2 shl 16) or 5 = 131077 gives ROC 2.
        val packetRoc = (srtpIndex ushr 16) and 0xFFFFFFFFL
        // The tag covers the header and ciphertext plus the ROC, which is authenticated but not
        // sent.
        val tag = computeAuthTag(out, length, packetRoc)
        System.arraycopy(tag, 0, out, length, AUTH_TAG_LEN)
        return out
    }

    /**
     * Decrypts an RTP/AVP SRTP packet and verifies the RFC 3711 HMAC-SHA1-80
     * authentication tag before returning the plaintext RTP packet.
     */
    @Synchronized
    fun unprotect(srtpPacket: ByteArray, length: Int = srtpPacket.size): ByteArray? {
        // At least a 12-byte header plus the 10-byte tag, 22 bytes in all.
        val minLen = 12 + AUTH_TAG_LEN
        if (length < minLen || length > srtpPacket.size) return null
        val rtpLen = length - AUTH_TAG_LEN
        val headerLen = computeRtpHeaderLength(srtpPacket, rtpLen) ?: return null
        val seq = ((srtpPacket[2].toInt() and 0xFF) shl 8) or (srtpPacket[3].toInt() and 0xFF)
        val ssrc =
            ((srtpPacket[8].toLong() and 0xFF) shl 24) or
            ((srtpPacket[9].toLong() and 0xFF) shl 16) or
            ((srtpPacket[10].toLong() and 0xFF) shl 8) or
            (srtpPacket[11].toLong() and 0xFF)

        // Calculate index and commit state only after perfect integrity check
        val estimate = estimateRxIndex(seq) ?: return null
        // Index estimation has no side effects; state is committed only after the tag matches.
        val packetIndex = estimate.index
        val packetRoc = (packetIndex ushr 16) and 0xFFFFFFFFL

        // Verify authentication tag
        val expectedTag = computeAuthTag(srtpPacket, rtpLen, packetRoc)
        val actualTag = srtpPacket.copyOfRange(rtpLen, length)
        // MessageDigest.isEqual compares in constant time.
        if (!MessageDigest.isEqual(expectedTag, actualTag)) {
            return null
        }

        // Authentication success! Now commit the state update
        commitRxReplay(seq, estimate)

        val plain = ByteArray(rtpLen)
        System.arraycopy(srtpPacket, 0, plain, 0, headerLen)
        val encLen = rtpLen - headerLen
        if (encLen > 0) {
            val keystream = generateKeystream(ssrc, packetIndex, encLen)
            for (i in 0 until encLen) {
                plain[headerLen + i] = (srtpPacket[headerLen + i].toInt() xor keystream[i].toInt()).toByte()
            }
        }
        return plain
    }

    /**
     * Computes the packet index for standard outgoing transmission (Transmitter side).
     */
    private fun estimateIndexAndAdvanceTx(seq: Int): Long {
        // The first packet sets the baseline with ROC 0.
        if (sLastSeq < 0) {
            sLastSeq = seq
            return seq.toLong()
        }
        // A wrap is detected when a sequence below 4096 follows one above 61440. Example: 65500
        // followed by 3 raises ROC to 1, giving index 65539.
        if (seq < 0x1000 && sLastSeq > 0xF000) {
            roc = (roc + 1) and 0xFFFFFFFFL
        }
        sLastSeq = seq
        return (roc shl 16) or seq.toLong()
    }

    /**
     * Guesses the packet's ROC from its distance to the last accepted sequence, then rejects
     * indexes that are too old or already seen.
     */
    private fun estimateRxIndex(seq: Int): RxIndexEstimate? {
        if (sLastSeq < 0) {
            return RxIndexEstimate(
                index = seq.toLong(),
                nextRoc = 0L,
                delta = 0L
            )
        }

        // Example: last 100 and seq 65530 are more than 32768 apart upward, so the packet belongs
        // to the previous cycle (ROC-1). Last 65000 and seq 10: 65000-32768 exceeds 10, so the
        // packet belongs to the next cycle (ROC+1).
        val packetRocLong = if (sLastSeq < 0x8000) {
            if (seq - sLastSeq > 0x8000) (roc - 1) and 0xFFFFFFFFL else roc
        } else {
            if (sLastSeq - 0x8000 > seq) (roc + 1) and 0xFFFFFFFFL else roc
        }
        val index = (packetRocLong shl 16) or seq.toLong()
        // Highest index accepted so far.
        val maxIdx = (roc shl 16) or sLastSeq.toLong()

        val diff = index - maxIdx
        // 64 or more behind falls outside the window. Example: highest 1000 and index 990 give
        // diff -10, which checks bit 10.
        if (diff <= -64L) return null
        if (diff <= 0) {
            val bitPos = (-diff).toInt()
            if (bitPos in 0..63 && (replayWindow ushr bitPos) and 1L != 0L) {
                return null
            }
        }

        // The estimate carries the new ROC and distance for commitRxReplay.
        return RxIndexEstimate(
            index = index,
            nextRoc = packetRocLong,
            delta = diff
        )
    }

    /**
     * Applies the estimate after authentication: the first packet seeds the window, a newer packet
     * shifts the window by its distance, and an older one sets its bit.
     */
    private fun commitRxReplay(seq: Int, estimate: RxIndexEstimate) {
        if (sLastSeq < 0) {
            sLastSeq = seq
            roc = 0L
            replayWindow = 1L
            return
        }

        if (estimate.delta > 0) {
            roc = estimate.nextRoc
            val shift = estimate.delta.toInt()
            // Example: a window of 1 and a packet 3 ahead give 0b1001; a jump of 64 or more
            // restarts the window at 1.
            replayWindow = if (shift < 64) {
                (replayWindow shl shift) or 1L
            } else {
                1L
            }
            sLastSeq = seq
        } else {
            // Late packet: marks its position so a copy of it is rejected later.
            val bitPos = (-estimate.delta).toInt()
            if (bitPos in 0..63) {
                replayWindow = replayWindow or (1L shl bitPos)
            }
        }
    }

    /**
     * Creates a new Mac on each call; it computes HMAC over the data and then the 4-byte
     * big-endian ROC, truncated to 10 bytes.
     */
    private fun computeAuthTag(data: ByteArray, dataLen: Int, packetRoc: Long): ByteArray {
        val mac = javax.crypto.Mac.getInstance("HmacSHA1")
        val keySpec = javax.crypto.spec.SecretKeySpec(authKey, "HmacSHA1")
        mac.init(keySpec)
        mac.update(data, 0, dataLen)
        val rocBytes = byteArrayOf(
            ((packetRoc ushr 24) and 0xFF).toByte(),
            ((packetRoc ushr 16) and 0xFF).toByte(),
            ((packetRoc ushr 8) and 0xFF).toByte(),
            (packetRoc and 0xFF).toByte()
        )
        mac.update(rocBytes)
        val fullHash = mac.doFinal()
        return fullHash.copyOfRange(0, AUTH_TAG_LEN)
    }

    /**
     * AES counter mode built from ECB. The IV is the 14-byte salt padded to 16 bytes, with the
     * SSRC XORed into bytes 4-7 and the 48-bit index into bytes 8-13; bytes 14-15 hold the block
     * counter.
     */
    private fun generateKeystream(ssrc: Long, packetIndex: Long, length: Int): ByteArray {
        val iv = ByteArray(SrtpTransform.BLOCK_SIZE)
        System.arraycopy(sessionSalt, 0, iv, 0, SALT_LEN)

        // XOR SSRC into bytes 4..7 (0-indexed)
        val ssrcBytes = byteArrayOf(
            ((ssrc ushr 24) and 0xFF).toByte(),
            ((ssrc ushr 16) and 0xFF).toByte(),
            ((ssrc ushr 8) and 0xFF).toByte(),
            (ssrc and 0xFF).toByte()
        )
        for (i in 0 until 4) {
            iv[4 + i] = (iv[4 + i].toInt() xor ssrcBytes[i].toInt()).toByte()
        }

        // XOR 48-bit packet index into bytes 8..13 (0-indexed)
        val idxBytes = byteArrayOf(
            ((packetIndex ushr 40) and 0xFF).toByte(),
            ((packetIndex ushr 32) and 0xFF).toByte(),
            ((packetIndex ushr 24) and 0xFF).toByte(),
            ((packetIndex ushr 16) and 0xFF).toByte(),
            ((packetIndex ushr 8) and 0xFF).toByte(),
            (packetIndex and 0xFF).toByte()
        )
        for (i in 0 until 6) {
            iv[8 + i] = (iv[8 + i].toInt() xor idxBytes[i].toInt()).toByte()
        }

        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(encKey, "AES"))
        val stream = ByteArray(length)
        var streamOffset = 0
        var blockCounter = 0
        // Example: 170 bytes need 11 blocks, and the last block supplies 10 bytes.
        while (streamOffset < length) {
            val ivCopy = java.util.Arrays.copyOf(iv, iv.size)
            // The block counter is written big-endian into the last two IV bytes.
            ivCopy[14] = ((blockCounter ushr 8) and 0xFF).toByte()
            ivCopy[15] = (blockCounter and 0xFF).toByte()
            val block = cipher.doFinal(ivCopy)
            val copyLen = minOf(BLOCK_SIZE, length - streamOffset)
            System.arraycopy(block, 0, stream, streamOffset, copyLen)
            streamOffset += copyLen
            blockCounter++
        }
        return stream
    }

    /**
     * Same counter construction, keyed by the master key, with the label XORed into byte 7 of the
     * salted block.
     */
    private fun deriveKey(
        masterKey: ByteArray,
        masterSalt: ByteArray,
        label: Int,
        outputLen: Int
    ): ByteArray {
        // RFC 3711 key_derivation_rate = 0 means the packet index is zero, so the
        // AES-CM IV is exactly the 112 salt bits possibly XORed with the key label.
        val x = ByteArray(BLOCK_SIZE)
        System.arraycopy(masterSalt, 0, x, 0, SALT_LEN)
        // Labels 0, 1 and 2 give three different blocks from one salt.
        x[7] = (x[7].toInt() xor label).toByte()

        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(masterKey, "AES"))
        val out = ByteArray(outputLen)
        var offset = 0
        var blockCounter = 0
        // A 20-byte authentication key takes two blocks and uses 4 bytes of the second.
        while (offset < outputLen) {
            val ivCopy = java.util.Arrays.copyOf(x, x.size)
            ivCopy[14] = ((blockCounter ushr 8) and 0xFF).toByte()
            ivCopy[15] = (blockCounter and 0xFF).toByte()
            val block = cipher.doFinal(ivCopy)
            val copyLen = minOf(BLOCK_SIZE, outputLen - offset)
            System.arraycopy(block, 0, out, offset, copyLen)
            offset += copyLen
            blockCounter++
        }
        return out
    }

    /**
     * Result of index estimation, carried into commitRxReplay.
     */
    private data class RxIndexEstimate(
        val index: Long,
        val nextRoc: Long,
        val delta: Long
    )

    companion object {
        private const val AES_KEY_LEN = 16
        private const val AUTH_KEY_LEN = 20
        private const val SALT_LEN = 14
        private const val BLOCK_SIZE = 16
        private const val AUTH_TAG_LEN = 10

        /**
         * Returns the header length including CSRCs and any extension, or null when the packet is
         * not version 2 or is too short. Example: a first byte of 0x92 is version 2 with the
         * extension bit and 2 CSRCs, giving 20 bytes; an extension length of 1 word adds 8, for
         * 28.
         */
        fun computeRtpHeaderLength(packet: ByteArray, length: Int): Int? {
            if (length < 12) return null
            val b0 = packet[0].toInt() and 0xFF
            // The top two bits must equal binary 10, which is RTP version 2.
            if (b0 and 0xC0 != 0x80) return null
            val csrcCount = b0 and 0x0F
            var headerLen = 12 + csrcCount * 4
            if (headerLen > length) return null
            val hasExtension = b0 and 0x10 != 0
            if (hasExtension) {
                if (headerLen + 4 > length) return null
                val extLenWords = ((packet[headerLen + 2].toInt() and 0xFF) shl 8) or
                    (packet[headerLen + 3].toInt() and 0xFF)
                headerLen += 4 + extLenWords * 4
                if (headerLen > length) return null
            }
            return headerLen
        }
    }
}
