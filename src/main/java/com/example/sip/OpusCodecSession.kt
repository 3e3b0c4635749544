/*
 * Wraps the platform Opus MediaCodec encoder and decoder for 48 kHz mono audio in 20 ms frames.
 * start must succeed first and builds both codecs. After that, encodeFrame turns one PCM frame
 * into at most one packet, decodePacket turns one packet into at most one PCM frame, and
 * concealLostFrame fades the last decoded frame across gaps. updateBitrate swaps in a freshly
 * configured encoder instead of retuning the running one. Only encodeFrame and updateBitrate are
 * synchronized. Codec failures go through a shared flag, so only the first one is logged.
 */
package com.example.sip

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticLogger
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wraps MediaCodec for Opus encode (20ms frames, 48kHz mono) and decode.
 */
class OpusCodecSession(private val logger: DiagnosticLogger? = null) {

    /**
     * Replaced wholesale by updateBitrate; null before start succeeds and after release.
     */
    private var encoder: MediaCodec? = null
    private var decoder: MediaCodec? = null
    /**
     * Advanced by 20,000 µs per queued frame, one 960-sample frame; decodePtsUs does the same per
     * queued packet, whatever the packet's real duration.
     */
    private var ptsUs = 0L
    private var decodePtsUs = 0L
    private val encodeBufferInfo = MediaCodec.BufferInfo()
    private val decodeBufferInfo = MediaCodec.BufferInfo()
    /**
     * Set by the first failure and never cleared here, so later encode or decode errors are
     * silent.
     */
    private val codecErrorLogged = AtomicBoolean(false)
    /**
     * Reset to 0 by every decoded frame; concealLostFrame stops fading once this reaches 4.
     */
    private var consecutiveConcealFrames = 0
    /**
     * Stored as a copy so callers may modify the array decodePacket returns without affecting
     * concealment.
     */
    private var lastDecodedFrame: ShortArray? = null
    private var currentBitrate = INITIAL_BITRATE
    /**
     * Remembers the last target that failed, so repeated requests for it log only once.
     */
    private var rejectedBitrate: Int? = null

    fun isAvailable(): Boolean = encoder != null && decoder != null

    fun start(): Boolean {
        // Below API 29 nothing is created and isAvailable stays false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return runCatching {
            encoder = createEncoder(currentBitrate)

            val decoderFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, SAMPLE_RATE, CHANNELS).apply {
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096)
                // csd-0 carries the OpusHead, while csd-1 and csd-2 carry pre-skip and seek
                // pre-roll in nanoseconds as 8-byte little-endian values.
                setByteBuffer("csd-0", ByteBuffer.wrap(buildOpusHead()))
                setByteBuffer("csd-1", longToLeByteBuffer(PRE_SKIP_NS))
                setByteBuffer("csd-2", longToLeByteBuffer(SEEK_PRE_ROLL_NS))
            }
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS).apply {
                configure(decoderFormat, null, null, 0)
                start()
            }
        }.onFailure {
            logCodecFailure("Opus codec initialization failed", it)
            // Tears down whichever codec was already built, so a decoder failure does not leave a
            // lone encoder running.
            release()
        }.isSuccess
    }

    @Synchronized
    fun encodeFrame(pcmSamples: ShortArray, sampleCount: Int): ByteArray? {
        val enc = encoder ?: return null
        return runCatching {
            // Waits up to 10 ms; with no free input buffer the frame is dropped, but output is
            // still polled.
            val inputIndex = enc.dequeueInputBuffer(10_000)
            if (inputIndex >= 0) {
                val inputBuffer = enc.getInputBuffer(inputIndex) ?: return null
                inputBuffer.clear()
                inputBuffer.order(ByteOrder.LITTLE_ENDIAN)
                // Short input is zero-padded and long input truncated, for example sampleCount 480
                // writes 480 samples plus 480 zeros, and 1200 writes only 960.
                val toWrite = minOf(sampleCount, pcmSamples.size, FRAME_SAMPLES)
                // A full frame must fit; otherwise hand back the buffer empty.
                if (inputBuffer.remaining() < FRAME_SAMPLES * 2) {
                    // Returns the buffer empty without advancing ptsUs.
                    enc.queueInputBuffer(inputIndex, 0, 0, ptsUs, 0)
                    return null
                }
                for (i in 0 until FRAME_SAMPLES) {
                    val sample: Short = if (i < toWrite) pcmSamples[i] else 0
                    inputBuffer.putShort(sample)
                }
                enc.queueInputBuffer(inputIndex, 0, FRAME_SAMPLES * 2, ptsUs, 0)
                ptsUs += 20_000L
            }

            // Codec latency means the packet returned may come from an earlier frame; null when
            // none is ready within 10 ms.
            val outputIndex = enc.dequeueOutputBuffer(encodeBufferInfo, 10_000)
            when {
                outputIndex >= 0 -> {
                    try {
                        val outputBuffer = enc.getOutputBuffer(outputIndex) ?: return null
                        // Config and empty output yield null, yet the finally block still releases
                        // the buffer.
                        if (encodeBufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0 || encodeBufferInfo.size <= 0) return null
                        val payload = ByteArray(encodeBufferInfo.size)
                        outputBuffer.position(encodeBufferInfo.offset)
                        outputBuffer.limit(encodeBufferInfo.offset + encodeBufferInfo.size)
                        outputBuffer.get(payload)
                        payload
                    } finally {
                        enc.releaseOutputBuffer(outputIndex, false)
                    }
                }
                else -> null
            }
        }.onFailure { logCodecFailure("Opus encode failed", it) }.getOrNull()
    }

    @Synchronized
    fun updateBitrate(bitrate: Int): Boolean {
        // For example 64,000 becomes 48,000 and 8,000 becomes 16,000.
        val target = bitrate.coerceIn(MIN_BITRATE, MAX_BITRATE)
        if (target == currentBitrate) return true

        // Returns false when start has not succeeded or after release.
        val oldEncoder = encoder ?: return false
        // The new encoder is built before the old one stops, so on failure the old encoder keeps
        // running at currentBitrate; ptsUs carries over either way.
        runCatching { createEncoder(target) }
            .onSuccess { newEncoder ->
                encoder = newEncoder
                currentBitrate = target
                rejectedBitrate = null
                runCatching { oldEncoder.stop() }
                oldEncoder.release()
                logger?.log(DiagnosticCategory.RTP_AUDIO, "Adaptive Opus bitrate changed", "$target bps")
            }
            .onFailure {
                // Requesting 40,000 repeatedly after it fails logs once; a successful change
                // clears rejectedBitrate.
                if (rejectedBitrate != target) {
                    logger?.log(
                        DiagnosticCategory.ERROR,
                        "Adaptive Opus bitrate change failed",
                        "target=$target current=$currentBitrate ${it.message ?: it::class.java.simpleName}"
                    )
                    rejectedBitrate = target
                }
                return false
            }
        return true
    }

    /**
     * Not synchronized, unlike the encode side.
     */
    fun decodePacket(payload: ByteArray, offset: Int, length: Int): ShortArray? {
        val dec = decoder ?: return null
        // An empty payload touches neither the decoder nor the concealment state.
        if (length <= 0) return null
        return runCatching {
            val inputIndex = dec.dequeueInputBuffer(10_000)
            if (inputIndex >= 0) {
                val inputBuffer = dec.getInputBuffer(inputIndex) ?: return null
                inputBuffer.clear()
                inputBuffer.put(payload, offset, length)
                dec.queueInputBuffer(inputIndex, 0, length, decodePtsUs, 0)
                decodePtsUs += 20_000L
            }

            val outputIndex = dec.dequeueOutputBuffer(decodeBufferInfo, 10_000)
            when {
                outputIndex >= 0 -> {
                    try {
                        val outputBuffer = dec.getOutputBuffer(outputIndex) ?: return null
                        if (decodeBufferInfo.size <= 0) return null
                        outputBuffer.position(decodeBufferInfo.offset)
                        outputBuffer.limit(decodeBufferInfo.offset + decodeBufferInfo.size)
                        outputBuffer.order(ByteOrder.LITTLE_ENDIAN)
                        // Bytes become 16-bit samples, so 1,920 bytes give 960 samples.
                        val shortCount = decodeBufferInfo.size / 2
                        val samples = ShortArray(shortCount)
                        for (i in 0 until shortCount) samples[i] = outputBuffer.getShort()
                        lastDecodedFrame = samples.copyOf()
                        consecutiveConcealFrames = 0
                        samples
                    } finally {
                        dec.releaseOutputBuffer(outputIndex, false)
                    }
                }
                else -> null
            }
        }.onFailure { logCodecFailure("Opus decode failed", it) }.getOrNull()
    }

    fun concealLostFrame(outSilence: ShortArray): ShortArray {
        val previous = lastDecodedFrame
        // Silence comes back unchanged with no prior frame, on a length mismatch, or after four
        // concealed frames in a row.
        if (previous == null || previous.size != outSilence.size || consecutiveConcealFrames >= 4) return outSilence

        consecutiveConcealFrames++
        val attenuation = when (consecutiveConcealFrames) {
            1 -> 0.70f
            2 -> 0.45f
            3 -> 0.25f
            else -> 0.10f
        }
        // Always scales the original last frame rather than compounding; a sample of 1000 becomes
        // 700, 450, 250, 100, then silence, and toInt truncates toward zero.
        return ShortArray(previous.size) { index ->
            (previous[index] * attenuation).toInt().toShort()
        }
    }

    private fun logCodecFailure(message: String, error: Throwable) {
        // compareAndSet lets only the first caller through, even across threads.
        if (codecErrorLogged.compareAndSet(false, true)) {
            logger?.log(
                DiagnosticCategory.ERROR,
                message,
                error.message ?: error::class.java.simpleName
            )
        }
    }

    @Throws(IOException::class)
    private fun createEncoder(bitrate: Int): MediaCodec {
        val encoderFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, SAMPLE_RATE, CHANNELS).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_SAMPLES * 2)
            // Complexity is set only where the key exists, API 28 and up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setInteger(MediaFormat.KEY_COMPLEXITY, 8)
            }
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
        try {
            codec.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            return codec
        } catch (e: Exception) {
            // Releases the half-built codec and rethrows, so the caller's failure handling sees
            // the original exception.
            runCatching { codec.release() }
            throw e
        }
    }

    fun release() {
        // Each step is wrapped so one failing call does not skip the rest; timestamps and counters
        // are left as they are.
        runCatching { encoder?.stop() }
        runCatching { encoder?.release() }
        encoder = null
        runCatching { decoder?.stop() }
        runCatching { decoder?.release() }
        decoder = null
        // Makes later concealLostFrame calls return silence until a new frame decodes.
        lastDecodedFrame = null
    }

    private fun buildOpusHead(): ByteArray {
        // Adds up to 19 bytes: 8 magic, version 1, channels 1, pre-skip 2, rate 4, gain 2, mapping
        // 1.
        val buffer = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("OpusHead".toByteArray(Charsets.US_ASCII))
        buffer.put(1) // version
        buffer.put(1) // channel count
        // 312 samples at 48 kHz is 6.5 ms, matching PRE_SKIP_NS.
        buffer.putShort(312) // pre-skip samples
        buffer.putInt(SAMPLE_RATE)
        buffer.putShort(0) // output gain
        buffer.put(0) // mapping family
        return buffer.array()
    }

    private fun longToLeByteBuffer(value: Long): ByteBuffer =
        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).apply { flip() }

    companion object {
        private const val PRE_SKIP_NS = 6_500_000L
        private const val SEEK_PRE_ROLL_NS = 80_000_000L
        const val SAMPLE_RATE = 48_000
        const val CHANNELS = 1
        const val FRAME_SAMPLES = 960 // 20ms @ 48kHz
        const val INITIAL_BITRATE = 32_000
        const val MIN_BITRATE = 16_000
        const val MAX_BITRATE = 48_000

        /**
         * True when running on API 29+ and the device lists both an Opus encoder and an Opus
         * decoder. Computed once.
         */
        val isSupportedOnDevice: Boolean by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                false
            } else {
                runCatching {
                    // REGULAR_CODECS lists only codecs usable on this device's current
                    // configuration.
                    val codecs = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                    fun MediaCodecInfo.supportsOpus(): Boolean =
                        supportedTypes.any { it.equals(MediaFormat.MIMETYPE_AUDIO_OPUS, ignoreCase = true) }
                    val hasEncoder = codecs.any { it.isEncoder && it.supportsOpus() }
                    hasEncoder && codecs.any { !it.isEncoder && it.supportsOpus() }
                }.getOrDefault(false)
            }
        }
    }
}
