/*
 * Writes a call recording as a mono 16-bit little-endian PCM WAV file. startRecording opens the
 * file and writes a header with a zero data length. The push methods queue each direction in its
 * own ring buffer and drain matched pairs to the file as averaged samples. stopRecording flushes
 * what remains, rewrites the header with the final byte count and returns the recording's
 * metadata. appendFrame skips the rings and writes a mixed frame straight to the file. File and
 * buffer state is guarded by writeLock, and the write methods return at once unless a recording is
 * active.
 */
package com.example.audio

import android.content.Context
import com.example.data.local.CallRecordingEntity
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Records both call directions (TX and RX) into a single 16-bit PCM mono WAV file with aligned mixing.
 */
class CallRecorderEngine(private val context: Context) {

    /**
     * Open output, positioned after the header while recording; null when idle, which turns
     * writePcmBytesLocked into a no-op.
     */
    private var raf: RandomAccessFile? = null
    private var currentFile: File? = null

    private var currentCallId: String = ""
    private var currentRemoteName: String = ""
    private var currentRemoteNumber: String = ""
    private var startedAtEpochMs: Long = 0L

    /**
     * Set on each start to the requested rate raised to at least 8000; it drives ring sizes, the
     * skew limit, the final header and the duration.
     */
    private var sampleRateHz: Int = 8000
    /**
     * Counts PCM bytes successfully written since start; becomes the data chunk length in the
     * final header.
     */
    private var dataByteCount: Long = 0L

    /**
     * Volatile so the push methods can return cheaply before taking the lock; they check again
     * inside because stopRecording may clear it in between.
     */
    @Volatile
    var isRecording: Boolean = false
        private set

    private val writeLock = Any()
    private var txRing = ShortRingBuffer(24000)
    private var rxRing = ShortRingBuffer(24000)
    /**
     * Most samples one side may keep while the other side is empty; beyond this the oldest surplus
     * is written unmixed.
     */
    private var maxSkewSamples: Int = 640

    fun startRecording(
        callId: String,
        remoteName: String,
        remoteNumber: String,
        sampleRate: Int = 8000
    ): String? {
        synchronized(writeLock) {
            // A repeated start keeps the current file and returns its path instead of opening
            // another.
            if (isRecording) return currentFile?.absolutePath
            val outDir = File(context.filesDir, "recordings").apply { mkdirs() }
            // Every character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore, so "+1 555" gives "_1_555"; a blank number falls back to "call".
            val safeNumber = remoteNumber.replace(Regex("[^a-zA-Z0-9._-]"), "_").ifBlank { "call" }
            val ts = System.currentTimeMillis()
            val wavFile = File(outDir, "rec_${safeNumber}_$ts.wav")
            // If the file cannot be opened, null is returned and no field is changed.
            val out = runCatching { RandomAccessFile(wavFile, "rw") }.getOrNull() ?: return null
            return runCatching {
                // The header is written first with a zero data size, leaving the file pointer at
                // byte 44 where PCM data starts; stopRecording later rewrites it with the real
                // size.
                writeWavHeader(out, sampleRate, 0L)
                raf = out
                currentFile = wavFile
                currentCallId = callId
                currentRemoteName = remoteName.ifBlank { remoteNumber }
                currentRemoteNumber = remoteNumber
                startedAtEpochMs = ts
                sampleRateHz = sampleRate.coerceAtLeast(8000)
                // Each ring holds half a second of samples, at least 4000; 16000 Hz gives 8000.
                txRing = ShortRingBuffer((sampleRateHz / 2).coerceAtLeast(4000))
                rxRing = ShortRingBuffer((sampleRateHz / 2).coerceAtLeast(4000))
                // 80 ms of samples, at least 320: 8000 Hz gives 640, 48000 Hz gives 3840.
                maxSkewSamples = ((sampleRateHz * 80L) / 1000L).toInt().coerceAtLeast(320)
                dataByteCount = 0L
                isRecording = true
                wavFile.absolutePath
            }.getOrElse {
                runCatching { out.close() }
                null
            }
        }
    }

    /**
     * Queues outgoing samples, then writes whatever can be paired with RX, plus any TX surplus
     * beyond maxSkewSamples while RX is empty.
     */
    fun pushTxSamples(samples: ShortArray, count: Int) {
        if (!isRecording || count <= 0) return
        synchronized(writeLock) {
            if (!isRecording) return
            txRing.write(samples, count)
            drainAlignedLocked(flushAll = false)
        }
    }

    /**
     * Zeros let queued RX samples still be paired; each such pair is written as rx / 2.
     */
    fun pushTxSilence(count: Int) {
        if (!isRecording || count <= 0) return
        synchronized(writeLock) {
            if (!isRecording) return
            txRing.writeZeros(count)
            drainAlignedLocked(flushAll = false)
        }
    }

    fun pushRxSamples(samples: ShortArray, count: Int) {
        if (!isRecording || count <= 0) return
        synchronized(writeLock) {
            if (!isRecording) return
            rxRing.write(samples, count)
            drainAlignedLocked(flushAll = false)
        }
    }

    /**
     * Mixes one TX/RX frame pair and appends it directly to the file.
     */
    fun appendFrame(txFrame: ShortArray?, rxFrame: ShortArray?, sampleCount: Int) {
        if (!isRecording || sampleCount <= 0) return
        synchronized(writeLock) {
            if (!isRecording) return
            val bytes = ByteArray(sampleCount * 2)
            var offset = 0
            for (i in 0 until sampleCount) {
                val tx = if (txFrame != null && i < txFrame.size) txFrame[i].toInt() else 0
                val rx = if (rxFrame != null && i < rxFrame.size) rxFrame[i].toInt() else 0
                // Averaging happens only when both frames exist; a lone frame is written at full
                // level, so tx 1000 alone gives 1000 while tx 1000 with an all-zero RX frame gives
                // 500. Missing positions count as 0, and two null frames write silence.
                val mixed = when {
                    txFrame != null && rxFrame != null -> mixSample(tx, rx)
                    txFrame != null -> tx
                    else -> rx
                }.coerceIn(-32767, 32767)
                // Low byte then high byte, as WAV expects; the mask keeps one byte of the
                // sign-extended value, so -2 becomes 0xFE, 0xFF.
                bytes[offset++] = (mixed and 0xFF).toByte()
                bytes[offset++] = ((mixed shr 8) and 0xFF).toByte()
            }
            // Goes straight to the file, independent of any samples queued in the rings.
            writePcmBytesLocked(bytes, bytes.size)
        }
    }

    /**
     * Caller must hold writeLock. Example with limit 640: TX 1000 and RX 300 writes 300 averaged
     * samples, leaving TX 700 and RX 0, then writes the 60 oldest TX samples alone, leaving 640.
     */
    private fun drainAlignedLocked(flushAll: Boolean) {
        // Write overlapping samples.
        val overlap = minOf(txRing.size, rxRing.size)
        if (overlap > 0) {
            val bytes = ByteArray(overlap * 2)
            var o = 0
            for (i in 0 until overlap) {
                val tx = txRing.pop().toInt()
                val rx = rxRing.pop().toInt()
                val mixed = mixSample(tx, rx)
                bytes[o++] = (mixed and 0xFF).toByte()
                bytes[o++] = ((mixed shr 8) and 0xFF).toByte()
            }
            writePcmBytesLocked(bytes, bytes.size)
        }

        // stopRecording passes flushAll, making the limit 0 so every leftover sample of the
        // non-empty side is written.
        val keepLimit = if (flushAll) 0 else maxSkewSamples
        // If one stream has too much skew, flush oldest samples from whichever side is ahead.
        if (txRing.size > keepLimit && rxRing.size == 0) {
            val drain = txRing.size - keepLimit
            val bytes = ByteArray(drain * 2)
            var o = 0
            repeat(drain) {
                val s = txRing.pop().toInt()
                bytes[o++] = (s and 0xFF).toByte()
                bytes[o++] = ((s shr 8) and 0xFF).toByte()
            }
            writePcmBytesLocked(bytes, bytes.size)
        }
        if (rxRing.size > keepLimit && txRing.size == 0) {
            val drain = rxRing.size - keepLimit
            val bytes = ByteArray(drain * 2)
            var o = 0
            repeat(drain) {
                val s = rxRing.pop().toInt()
                bytes[o++] = (s and 0xFF).toByte()
                bytes[o++] = ((s shr 8) and 0xFF).toByte()
            }
            writePcmBytesLocked(bytes, bytes.size)
        }
    }

    /**
     * The average of two 16-bit values stays within the Short range, so the clamp only lifts
     * -32768 to -32767.
     */
    private fun mixSample(tx: Int, rx: Int): Int {
        return ((tx + rx) / 2).coerceIn(-32767, 32767)
    }

    private fun writePcmBytesLocked(pcmBytes: ByteArray, length: Int) {
        val out = raf ?: return
        try {
            out.write(pcmBytes, 0, length)
            // A write that throws is ignored and its bytes are not counted.
            dataByteCount += length
        } catch (_: Throwable) { }
    }

    fun stopRecording(): CallRecordingEntity? {
        synchronized(writeLock) {
            if (!isRecording) return null
            // Must run before raf is cleared, because draining writes through raf.
            drainAlignedLocked(flushAll = true)
            isRecording = false
            val path = currentFile
            val out = raf
            raf = null
            currentFile = null
            txRing.clear()
            rxRing.clear()
            if (out == null || path == null) return null
            runCatching {
                // Seeks back to offset 0 to overwrite the header with the final sizes; an error
                // here is ignored and the method continues.
                out.seek(0L)
                writeWavHeader(out, sampleRateHz, dataByteCount)
                out.close()
            }
            // Whole seconds from data size, rounded down, at least 1: 160000 bytes at 8000 Hz is
            // 160000 / 16000 = 10.
            val duration = if (sampleRateHz > 0) {
                (dataByteCount / (sampleRateHz * 2L)).toInt().coerceAtLeast(1)
            } else {
                ((System.currentTimeMillis() - startedAtEpochMs) / 1000L).toInt().coerceAtLeast(1)
            }
            val sizeBytes = path.length()
            // A file of 44 bytes or less holds only the header, so it is deleted and null
            // returned.
            if (sizeBytes <= 44L) {
                path.delete()
                return null
            }
            // Metadata comes from fields set at start, which stop leaves in place.
            return CallRecordingEntity(
                callId = currentCallId,
                remoteName = currentRemoteName,
                remoteNumber = currentRemoteNumber,
                startedAtEpochMs = startedAtEpochMs,
                durationSeconds = duration,
                filePath = path.absolutePath,
                fileSizeBytes = sizeBytes
            )
        }
    }

    /**
     * Builds a 44-byte RIFF/WAVE header for uncompressed mono 16-bit PCM. The RIFF size is 36 plus
     * the data bytes; at 8000 Hz byteRate is 16000 and blockAlign is 2.
     */
    private fun writeWavHeader(out: RandomAccessFile, sampleRate: Int, pcmDataBytes: Long) {
        val channels = 1
        val bitsPerSample = 16
        val byteRate = sampleRate * channels * (bitsPerSample / 8)
        val blockAlign = channels * (bitsPerSample / 8)
        val totalDataLen = 36L + pcmDataBytes

        val h = ByteArray(44)
        h[0] = 'R'.code.toByte(); h[1] = 'I'.code.toByte(); h[2] = 'F'.code.toByte(); h[3] = 'F'.code.toByte()
        writeIntLE(h, 4, (totalDataLen).toInt())
        h[8] = 'W'.code.toByte(); h[9] = 'A'.code.toByte(); h[10] = 'V'.code.toByte(); h[11] = 'E'.code.toByte()
        h[12] = 'f'.code.toByte(); h[13] = 'm'.code.toByte(); h[14] = 't'.code.toByte(); h[15] = ' '.code.toByte()
        writeIntLE(h, 16, 16)
        writeShortLE(h, 20, 1)
        writeShortLE(h, 22, channels)
        writeIntLE(h, 24, sampleRate)
        writeIntLE(h, 28, byteRate)
        writeShortLE(h, 32, blockAlign)
        writeShortLE(h, 34, bitsPerSample)
        h[36] = 'd'.code.toByte(); h[37] = 'a'.code.toByte(); h[38] = 't'.code.toByte(); h[39] = 'a'.code.toByte()
        writeIntLE(h, 40, (pcmDataBytes).toInt())
        out.write(h, 0, 44)
    }

    /**
     * Stores the four bytes least significant first, as the RIFF format requires.
     */
    private fun writeIntLE(buf: ByteArray, offset: Int, value: Int) {
        buf[offset] = (value and 0xFF).toByte()
        buf[offset + 1] = ((value shr 8) and 0xFF).toByte()
        buf[offset + 2] = ((value shr 16) and 0xFF).toByte()
        buf[offset + 3] = ((value shr 24) and 0xFF).toByte()
    }

    private fun writeShortLE(buf: ByteArray, offset: Int, value: Int) {
        buf[offset] = (value and 0xFF).toByte()
        buf[offset + 1] = ((value shr 8) and 0xFF).toByte()
    }

    companion object {
        /**
         * Takes the largest absolute value among the first min(count, size) samples, divides by
         * 18000 and clamps to 0..1. A peak of 9000 gives 0.5, any peak of 18000 or more gives 1.0,
         * and empty input gives 0.
         */
        fun computePeakRatio(samples: ShortArray, count: Int): Float {
            var peak = 0
            val limit = min(count, samples.size)
            for (i in 0 until limit) peak = max(peak, abs(samples[i].toInt()))
            return (peak / 18000f).coerceIn(0f, 1f)
        }
    }
}
