/*
 * Drives RtpAudioEngine against a loopback DatagramSocket that stands in for the far end, and
 * reads the raw RTP headers. One test echoes every datagram and checks the outgoing payload type,
 * the received count, the jitter buffer start and zero loss. The other sends a DTMF '#' and parses
 * the telephone-event packets for the marker bit, event code, shared timestamp, end bits,
 * durations and sequence numbers. tearDown stops the engine's media and closes the peer socket.
 */
package com.example.sip

import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.AudioCodec
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RtpAudioEngineTest {

    /**
     * Built on a plain Application with its own DiagnosticLogger.
     */
    private val engine = RtpAudioEngine(RuntimeEnvironment.getApplication(), DiagnosticLogger())
    /**
     * Bound to a free loopback port, and the 5 s timeout makes receive throw instead of blocking
     * forever.
     */
    private val peer = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }

    @After
    fun tearDown() {
        engine.stopMedia()
        peer.close()
    }

    private fun receive(): ByteArray {
        val packet = DatagramPacket(ByteArray(1500), 1500)
        peer.receive(packet)
        // Trimmed to the datagram's actual length, because the buffer is 1500 bytes.
        return packet.data.copyOf(packet.length)
    }

    /**
     * Polls every 20 ms for up to 10 s, then evaluates the condition once more so the result
     * reflects the final state.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return condition()
    }

    @Test
    fun mediaGoesOutWithTheNegotiatedPayloadTypeAndTheEchoComesBack() {
        val echoedTypes = mutableListOf<Int>()
        // The far end echoes every datagram, as the PBX stand-in does.
        val echo = thread {
            runCatching {
                while (true) {
                    val packet = DatagramPacket(ByteArray(1500), 1500)
                    peer.receive(packet)
                    // The low 7 bits of byte 1 hold the RTP payload type; the top bit is the
                    // marker.
                    synchronized(echoedTypes) { echoedTypes += packet.data[1].toInt() and 0x7F }
                    // Sends the datagram back to whichever address it came from, which is the
                    // engine's RTP socket.
                    peer.send(DatagramPacket(packet.data, packet.length, packet.socketAddress))
                }
            }
        }
        engine.preparePort()
        // Payload type 8 with PCMA, and 101 for telephone events.
        engine.startMedia("127.0.0.1", peer.localPort, 8, AudioCodec.PCMA, 101, null)

        // Waits until at least five echoed packets have arrived and the jitter buffer has begun
        // playout.
        assertTrue(waitFor { engine.stats.value.packetsReceived >= 5 && engine.jitterBuffer.hasStarted() })
        // The priming frame is not counted.
        assertTrue(engine.stats.value.packetsSent >= 4)
        // Every packet seen must carry the negotiated type 8.
        synchronized(echoedTypes) { assertEquals(setOf(8), echoedTypes.toSet()) }
        assertEquals(0f, engine.stats.value.qualityStats.packetLossPercent)
        // Closing the peer makes the blocked receive throw, which ends the runCatching loop so the
        // join can return.
        peer.close()
        echo.join(3000)
    }

    @Test
    fun rfc2833DigitIsSentAsMarkedEventWithGrowingDurationAndThreeEndPackets() {
        engine.startMedia("127.0.0.1", peer.localPort, 0, AudioCodec.PCMU, 101, null)
        engine.sendRfc2833Dtmf('#', 101)

        val events = mutableListOf<ByteArray>()
        try {
            // Keeps only payload-type 101 packets and skips the audio; a timeout ends the loop
            // early, and the count check then fails.
            while (events.size < 7) receive().takeIf { (it[1].toInt() and 0x7F) == 101 }?.let { events += it }
        } catch (_: SocketTimeoutException) {
        }
        assertEquals(7, events.size)
        val marker = events.map { it[1].toInt() and 0x80 != 0 }
        assertEquals(listOf(true, false, false, false, false, false, false), marker)
        // Byte 12 is the event code, and '#' is event 11. Bytes 4 to 7 are the RTP timestamp,
        // which stays the same for every packet of one event.
        assertTrue(events.all { it[12].toInt() == 11 && it.copyOfRange(4, 8).contentEquals(events[0].copyOfRange(4, 8)) })
        val endBits = events.map { it[13].toInt() and 0x80 != 0 }
        // The end bit is the top bit of byte 13, set on the last three packets, which repeat the
        // end.
        assertEquals(listOf(false, false, false, false, true, true, true), endBits)
        val durations = events.map { ((it[14].toInt() and 0xFF) shl 8) or (it[15].toInt() and 0xFF) }
        // The duration grows in steps of 160 timestamp units, which is 20 ms at 8 kHz, and the end
        // packets repeat the final 800.
        assertEquals(listOf(160, 320, 480, 640, 800, 800, 800), durations)
        val sequences = events.map { ((it[2].toInt() and 0xFF) shl 8) or (it[3].toInt() and 0xFF) }
        // Sequence numbers rise modulo 65536; gaps of up to 100 are allowed, because audio packets
        // skipped by the filter use numbers in between.
        assertTrue(sequences.zipWithNext().all { (a, b) -> ((b - a) and 0xFFFF) in 1..100 })
    }
}
