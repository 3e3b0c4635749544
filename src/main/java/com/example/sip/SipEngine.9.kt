package com.example.sip

import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipRegistrationState
import com.example.domain.model.SipTransport
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * SIP signaling engine.
 *
 * Transports:
 * - STREAM socket: every transport other than UDP
 * - DATAGRAM socket: UDP
 */
class SipEngine(
    val diagnosticLogger: DiagnosticLogger
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _registrationState = MutableStateFlow<SipRegistrationState>(SipRegistrationState.Idle)

    private var streamSocket: Socket? = null
    private var udpSocket: DatagramSocket? = null
    private var listenerJob: Job? = null

    private var activeTransport: SipTransport = SipTransport.UDP

    private fun startReceiveLoop(credentials: SipCredentials) {
        // Only one receive loop may read the socket at a time.
        listenerJob?.cancel()
        listenerJob = scope.launch {
            when (activeTransport) {
                SipTransport.UDP -> {
                    val localBuffer = ByteArray(8192)
                    val socket = udpSocket ?: return@launch
                    while (isActive && !socket.isClosed) {
                        // A fresh packet per receive restores the full buffer length, which
                        // receive shrinks to the last datagram's size.
                        val packet = DatagramPacket(localBuffer, localBuffer.size)
                        // A failed receive just re-checks isClosed, so closing the socket ends the
                        // loop.
                        val success = runCatching { socket.receive(packet) }.isSuccess
                        if (success && packet.length > 0) {
                            // Decoded right away because the next receive overwrites the shared
                            // buffer.
                            val raw = String(packet.data, 0, packet.length, Charsets.UTF_8)
                            if (raw.trim().isNotEmpty()) {
                                handleRawSipPayload(
                                    raw = raw,
                                    credentials = credentials
                                )
                            }
                        }
                    }
                }

                else -> {
                    val socket = streamSocket ?: return@launch
                    val input = BufferedInputStream(socket.getInputStream())
                    val readBuf = ByteArray(4096)
                    val streamBuffer = ByteArrayOutputStream()

                    readLoop@ while (isActive && !socket.isClosed) {
                        val read = runCatching { input.read(readBuf) }.getOrDefault(-1)
                        // End of stream or a read error ends the loop.
                        if (read <= 0) break
                        streamBuffer.write(readBuf, 0, read)
                        var bytes = streamBuffer.toByteArray()

                        // Dispatch every complete message in the buffer; keep the incomplete tail.
                        while (bytes.isNotEmpty()) {
                            // Skip CR/LF keepalives between messages.
                            var startIdx = 0
                            while (startIdx < bytes.size &&
                                (bytes[startIdx] == '\r'.code.toByte() || bytes[startIdx] == '\n'.code.toByte())
                            ) {
                                startIdx++
                            }
                            if (startIdx > 0) {
                                bytes = bytes.copyOfRange(startIdx, bytes.size)
                            }
                            if (bytes.isEmpty()) break

                            val split = findSipHeaderEnd(bytes) ?: break

                            val headerEnd = split.first
                            val separatorLength = split.second
                            val headerText = String(bytes, 0, headerEnd, Charsets.UTF_8)
                            val contentLength = extractContentLength(headerText)
                            // Summed as Long so a huge Content-Length cannot overflow Int; e.g.
                            // headerEnd 300, separator 4, Content-Length 200 gives a 504-byte
                            // message.
                            val fullLength = headerEnd.toLong() + separatorLength + contentLength
                            if (fullLength > Int.MAX_VALUE) {
                                // A message this large cannot be framed; the stream cannot be resynchronised.
                                diagnosticLogger.log(DiagnosticCategory.ERROR, "SIP ${activeTransport.name} message length out of range")
                                runCatching { socket.close() }
                                break@readLoop
                            }
                            val full = fullLength.toInt()
                            // Partial message: leave it in bytes and wait for the next read.
                            if (bytes.size < full) break

                            val message = String(bytes, 0, full, Charsets.UTF_8)
                            bytes = bytes.copyOfRange(full, bytes.size)
                            handleRawSipPayload(
                                raw = message,
                                credentials = credentials
                            )
                        }

                        // The buffer is rebuilt to hold only the unconsumed tail, so dispatched
                        // messages are never parsed twice.
                        streamBuffer.reset()
                        if (bytes.isNotEmpty()) {
                            streamBuffer.write(bytes)
                        }
                    }
                }
            }

            // The socket dropped while registered: report it and fall back to the keepalive loop.
            if (isActive && _registrationState.value is SipRegistrationState.Registered) {
                _registrationState.value = SipRegistrationState.Error("SIP socket closed; standby reconnecting...")
                diagnosticLogger.log(DiagnosticCategory.ERROR, "SIP ${activeTransport.name} socket closed unexpectedly")
                startKeepaliveLoop()
            }
        }
    }


    private fun findSipHeaderEnd(bytes: ByteArray): Pair<Int, Int>? {
        // Stops one byte short so bytes[i + 1] is always in range; the earliest separator wins,
        // with CRLFCRLF tried before LFLF at each index.
        for (i in 0 until bytes.size - 1) {
            if (i + 3 < bytes.size &&
                bytes[i] == '\r'.code.toByte() &&
                bytes[i + 1] == '\n'.code.toByte() &&
                bytes[i + 2] == '\r'.code.toByte() &&
                bytes[i + 3] == '\n'.code.toByte()
            ) {
                // First is the offset where the separator starts (the header length), second is
                // the separator's byte count.
                return Pair(i, 4)
            }
            if (bytes[i] == '\n'.code.toByte() && bytes[i + 1] == '\n'.code.toByte()) {
                return Pair(i, 2)
            }
        }
        return null
    }

    private fun extractContentLength(headerText: String): Int {
        // "l" is the compact header form; MULTILINE lets ^ match at the start of every header
        // line, not only the first.
        val match = Regex(
            "^(?:Content-Length|l)\\s*:\\s*(\\d+)",
            setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
        ).find(headerText)
        // A missing Content-Length, or digits that do not fit in an Int, count as a zero-length
        // body.
        return match?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }

    companion object
}
