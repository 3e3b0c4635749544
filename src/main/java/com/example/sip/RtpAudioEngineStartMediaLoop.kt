/*
 * Captures microphone audio one frame at a time and sends each frame as an RTP packet to the
 * engine's remote endpoint, encoded with Opus, G.722 or G.711, until the coroutine is cancelled or
 * engine.mediaActive turns false. One silence packet goes out before the loop starts. Each loop
 * pass applies any pending Opus bitrate, reads and pads the PCM frame, and runs voice DSP for the
 * non-Opus codecs. It then encodes the frame and sends it, updating engine._stats and feeding
 * recorderEngine. Sequence number, timestamp, protection and the socket send all happen inside
 * engine.socketWriteLock, so they stay together with respect to any other writer holding that
 * lock.
 */
package com.example.sip

import android.media.AudioRecord
import com.example.audio.CallRecorderEngine
import com.example.audio.VoiceDspProcessor
import com.example.diagnostics.DiagnosticCategory
import java.net.DatagramPacket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Suspends until the loop exits. frameSamples sets the PCM buffer length and the Opus timestamp
 * step, and pendingBitrate acts as a mailbox in which 0 means no request.
 */
internal suspend fun CoroutineScope.startMediaLoop(
    frameSamples: Int,
    engine: RtpAudioEngine,
    useOpus: Boolean,
    pendingBitrate: AtomicInteger,
    bitrateController: AdaptiveOpusBitrateController,
    useG722: Boolean,
) {
    // Reused every iteration; a short read leaves its tail zero-filled.
    val pcmBuffer = ShortArray(frameSamples)
    // A 12-byte RTP header followed by 160 payload bytes, shared by the priming, G.722 and G.711
    // paths and rewritten each frame.
    val g711Buf = ByteArray(12 + 160)
    // Counts failed sends over the whole loop; only the first failure is logged.
    var sendFailures = 0L
    // Carries the normalization gain from frame to frame, since applyNormalization returns the
    // updated value.
    var txAgcGain = 1.0f
    // Frames left before silence substitution may start after voice stops.
    var vadHangover = 0

    // ── RTP Priming: send one silence frame before the send loop starts ──
    val primeAddr = engine.remoteAddress
    val primePort = engine.remotePort
    val primePt = engine.activePayloadType

    // Priming happens only with a known address and a positive port.
    if (primeAddr != null && primePort > 0) {
        if (useOpus) {
            val primedOpus = byteArrayOf(
                0xF8.toByte(),
                0xFF.toByte(),
                0xFE.toByte()
            )
            val primePkt = ByteArray(12 + primedOpus.size)
            primedOpus.copyInto(primePkt, 12)

            synchronized(engine.socketWriteLock) {
                // Takes the current sequence number and then increments the shared counter.
                val seq = engine.sequenceNumber.also { engine.sequenceNumber++ }
                engine.writeRtpHeader(primePkt, primePt, seq, engine.timestamp, engine.ssrc)
                engine.timestamp += frameSamples
                // The packet is protected after its header is written, and the returned array is
                // what gets sent.
                val outbound = protectOutbound(engine, primePkt)
                // A failed priming send is ignored, is not counted and does not stop the loop.
                runCatching {
                    engine.rtpSocket?.send(DatagramPacket(outbound, outbound.size, primeAddr, primePort))
                }
            }
        } else {
            // Silence value of the payload for the active codec
            val silenceByte: Byte = when (primePt) {
                8 -> 0xD5.toByte()     // PCMA
                9 -> 0x00     // G.722
                else -> 0xFF.toByte()
            }
            g711Buf.fill(silenceByte, 12, g711Buf.size)

            synchronized(engine.socketWriteLock) {
                val seq = engine.sequenceNumber.also { engine.sequenceNumber++ }
                engine.writeRtpHeader(g711Buf, primePt, seq, engine.timestamp, engine.ssrc)
                // The timestamp steps by 160 here regardless of frameSamples.
                engine.timestamp += 160
                val outbound = protectOutbound(engine, g711Buf)
                runCatching {
                    engine.rtpSocket?.send(DatagramPacket(outbound, outbound.size, primeAddr, primePort))
                }
            }
        }
    }
    // ── End Priming ─────────────────────────────────────────────────────────

    while (coroutineContext.isActive && engine.mediaActive) {
        if (useOpus) {
            // getAndSet(0) consumes the request, so each requested bitrate is tried once. If the
            // session is null or updateBitrate fails, the request is dropped rather than retried.
            val targetBitrate = pendingBitrate.getAndSet(0)
            if (targetBitrate > 0) {
                val session = engine.opusSession
                if (session?.updateBitrate(targetBitrate) == true) {
                    bitrateController.onBitrateApplied(targetBitrate)
                }
            }
        }
        val recorder = engine.audioRecord
        // Reads only from a recorder that exists and is recording; otherwise samplesRead is 0.
        val samplesRead = if (recorder != null && recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            var count = 0
            // A blocking read can return fewer samples than asked, so reads accumulate. For
            // example, with frameSamples 960, reads of 640 and then 320 fill the frame. A zero or
            // negative result stops the loop and keeps what was read.
            while (count < pcmBuffer.size && coroutineContext.isActive) {
                val read = recorder.read(pcmBuffer, count, pcmBuffer.size - count, AudioRecord.READ_BLOCKING)
                if (read <= 0) break
                count += read
            }
            count
        } else {
            0
        }

        // Pads a partial frame with zeros so the encoders always see a full frame.
        if (samplesRead < pcmBuffer.size) {
            pcmBuffer.fill(0, samplesRead.coerceAtLeast(0), pcmBuffer.size)
        }

        // Without a blocking read, this delay paces the loop instead of spinning, and a silence
        // frame is still sent below.
        if (samplesRead <= 0) delay(20)

        // Endpoint, payload type and DSP settings are re-read each frame, so changes made
        // elsewhere apply from the next packet.
        val addr = engine.remoteAddress
        val port = engine.remotePort
        val pt = engine.activePayloadType
        val dspCfg = engine.dspConfig
        var txLevel = 0f

        // Captured audio is processed only when something was read and the call is neither muted
        // nor on hold; otherwise the buffer is zeroed.
        if (samplesRead > 0 && !engine.isMuted && !engine.isOnHold) {
            val frameLimit = minOf(samplesRead, frameSamples)
            // VAD, comfort noise and normalization run only for the non-Opus codecs.
            if (!useOpus) {
                val hasVoice = VoiceDspProcessor.hasVoiceActivity(pcmBuffer, frameLimit)
                if (hasVoice) {
                    // Voice resets the hangover to 12 and each unvoiced frame decrements it. After
                    // a voiced frame, 11 unvoiced frames keep their audio and the 12th reaches 0,
                    // so substitution starts there.
                    vadHangover = 12
                } else if (vadHangover > 0) {
                    vadHangover--
                }
                // With VAD enabled and the hangover expired, the frame becomes comfort noise at
                // level 25 or zeros and skips normalization. Normalization also runs when VAD is
                // disabled.
                if (dspCfg.vadEnabled && !hasVoice && vadHangover <= 0) {
                    if (dspCfg.cngEnabled) {
                        VoiceDspProcessor.fillComfortNoise(pcmBuffer, frameLimit, 25)
                    } else {
                        pcmBuffer.fill(0, 0, frameLimit)
                    }
                } else if (dspCfg.normalizationEnabled) {
                    txAgcGain = VoiceDspProcessor.applyNormalization(pcmBuffer, frameLimit, txAgcGain)
                }
            }
            // The level is taken after DSP, so it reflects what is encoded.
            txLevel = CallRecorderEngine.computePeakRatio(pcmBuffer, frameSamples)
            if (engine.recorderEngine.isRecording) {
                engine.recorderEngine.pushTxSamples(pcmBuffer, frameSamples)
            }
        } else {
            // The recorder gets silence while muted or without audio, but nothing while on hold.
            pcmBuffer.fill(0)
            if (engine.recorderEngine.isRecording && !engine.isOnHold) {
                engine.recorderEngine.pushTxSilence(frameSamples)
            }
        }

        if (useOpus) {
            // No encoding happens on hold. A null session or a null result falls back to the fixed
            // priming payload.
            val opusPayload = if (!engine.isOnHold) engine.opusSession?.encodeFrame(pcmBuffer, frameSamples) else null
            if (addr != null && port > 0 && !engine.isOnHold) {
                val rtpPayload = opusPayload ?: byteArrayOf(0xF8.toByte(), 0xFF.toByte(), 0xFE.toByte())
                val opusBuf = ByteArray(12 + rtpPayload.size)
                rtpPayload.copyInto(opusBuf, 12)
                // Yields true only if the socket exists, is open and the send did not throw.
                val success = synchronized(engine.socketWriteLock) {
                    val seq = engine.sequenceNumber.also { engine.sequenceNumber++ }
                    engine.writeRtpHeader(opusBuf, pt, seq, engine.timestamp, engine.ssrc)
                    engine.timestamp += frameSamples
                    val outbound = protectOutbound(engine, opusBuf)
                    val socket = engine.rtpSocket
                    if (socket != null && !socket.isClosed) {
                        val sendResult = runCatching {
                            socket.send(DatagramPacket(outbound, outbound.size, addr, port))
                        }
                        if (sendResult.exceptionOrNull() != null) {
                            sendFailures++
                            if (sendFailures == 1L) {
                                engine.logger?.log(
                                    DiagnosticCategory.ERROR,
                                    "RTP Opus send error",
                                    sendResult.exceptionOrNull()?.message ?: "UDP send failed"
                                )
                            }
                        }
                        sendResult.isSuccess
                    } else {
                        false
                    }
                }
                if (success) {
                    // Stats change only after a successful send. Metrics are pushed on the first
                    // packet and every 100th, such as 1, 100 and 200.
                    val newSent = engine._stats.value.packetsSent + 1
                    engine._stats.value = engine._stats.value.copy(txLevel = txLevel, packetsSent = newSent)
                    if (newSent == 1L || newSent % 100L == 0L) {
                        engine.logger?.updateMetrics { m -> m.copy(lastRtpTx = newSent) }
                    }
                }
            } else {
                // With no endpoint, or while on hold, only the level is published and the packet
                // count stays the same.
                engine._stats.value = engine._stats.value.copy(txLevel = txLevel)
            }
        } else if (useG722 && pt == 9) {
            // G.722 encoding
            val encodedOut = if (samplesRead > 0 && !engine.isMuted && !engine.isOnHold) {
                // Encodes 320 samples into at most 160 bytes; a null session gives a zero payload.
                engine.g722Session?.encodeFrame(pcmBuffer, 320) ?: ByteArray(160)
            } else {
                ByteArray(160)
            }

            // Copies at most 160 bytes into the payload area after the header.
            encodedOut.copyInto(g711Buf, 12, 0, minOf(160, encodedOut.size))

            if (addr != null && port > 0 && !engine.isOnHold) {
                val success = synchronized(engine.socketWriteLock) {
                    val seq = engine.sequenceNumber.also { engine.sequenceNumber++ }
                    engine.writeRtpHeader(g711Buf, pt, seq, engine.timestamp, engine.ssrc)
                    engine.timestamp += 160 // G.722 timestamps advance by 160 per frame
                    val outbound = protectOutbound(engine, g711Buf)
                    val socket = engine.rtpSocket
                    if (socket != null && !socket.isClosed) {
                        val sendResult = runCatching {
                            socket.send(DatagramPacket(outbound, outbound.size, addr, port))
                        }
                        if (sendResult.exceptionOrNull() != null) {
                            sendFailures++
                            if (sendFailures == 1L) {
                                engine.logger?.log(
                                    DiagnosticCategory.ERROR,
                                    "RTP G.722 send error",
                                    sendResult.exceptionOrNull()?.message ?: "UDP send failed"
                                )
                            }
                        }
                        sendResult.isSuccess
                    } else {
                        false
                    }
                }
                if (success) {
                    val newSent = engine._stats.value.packetsSent + 1
                    engine._stats.value = engine._stats.value.copy(txLevel = txLevel, packetsSent = newSent)
                    if (newSent == 1L || newSent % 100L == 0L) {
                        engine.logger?.updateMetrics { m -> m.copy(lastRtpTx = newSent) }
                    }
                }
            } else {
                engine._stats.value = engine._stats.value.copy(txLevel = txLevel)
            }
        } else {
            // G.711 encoding
            val silenceFill: Byte = if (pt == 8) 0xD5.toByte() else 0xFF.toByte()
            g711Buf.fill(silenceFill, 12, g711Buf.size)

            if (samplesRead > 0 && !engine.isMuted && !engine.isOnHold) {
                // One byte is produced per sample for at most 160 samples. Positions not written
                // keep the silence fill, and samples past 160 are not sent.
                val narrowbandSamples = minOf(samplesRead, 160)
                for (i in 0 until narrowbandSamples) {
                    val sample = pcmBuffer[i]
                    g711Buf[12 + i] = if (pt == 8) G711Codec.linearToAlaw(sample) else G711Codec.linearToUlaw(sample)
                }
            } else {
                g711Buf.fill(silenceFill, 12, g711Buf.size)
            }

            if (addr != null && port > 0 && !engine.isOnHold) {
                val success = synchronized(engine.socketWriteLock) {
                    val seq = engine.sequenceNumber.also { engine.sequenceNumber++ }
                    engine.writeRtpHeader(g711Buf, pt, seq, engine.timestamp, engine.ssrc)
                    // The timestamp advances by the 160 samples carried per packet.
                    engine.timestamp += 160
                    val outbound = protectOutbound(engine, g711Buf)
                    val socket = engine.rtpSocket
                    if (socket != null && !socket.isClosed) {
                        val sendResult = runCatching {
                            socket.send(DatagramPacket(outbound, outbound.size, addr, port))
                        }
                        if (sendResult.exceptionOrNull() != null) {
                            sendFailures++
                            if (sendFailures == 1L) {
                                engine.logger?.log(
                                    DiagnosticCategory.ERROR,
                                    "RTP send error",
                                    sendResult.exceptionOrNull()?.message ?: "UDP send failed"
                                )
                            }
                        }
                        sendResult.isSuccess
                    } else {
                        false
                    }
                }
                if (success) {
                    val newSent = engine._stats.value.packetsSent + 1
                    engine._stats.value = engine._stats.value.copy(txLevel = txLevel, packetsSent = newSent)
                    if (newSent == 1L || newSent % 100L == 0L) {
                        engine.logger?.updateMetrics { m -> m.copy(lastRtpTx = newSent) }
                    }
                }
            } else {
                engine._stats.value = engine._stats.value.copy(txLevel = txLevel)
            }
        }
    }
}
