package com.example.sip

import android.Manifest
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.example.PulseSipApplication
import com.example.domain.model.AudioRoute
import com.example.domain.model.BluetoothScoState
import com.example.testing.PbxSession
import com.example.testing.StubServer
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** NAT discovery (Via received/rport, STUN via coturn) and in-call audio routes, through the container's engine and the PBX stand-in. */
@RunWith(RobolectricTestRunner::class)
class NatAndRoutesTest {
    /**
     * Getters, so every use reads the current application, engine and diagnostics snapshot rather
     * than a value captured at construction.
     */
    private val app get() = RuntimeEnvironment.getApplication() as PulseSipApplication
    private val engine get() = app.container.sipEngine
    private val metrics get() = app.container.diagnosticLogger.snapshot.value
    /**
     * Stored so tearDown can close it; it stays null if a test fails before a call is placed.
     */
    private var session: PbxSession? = null
    private var stun: StubServer? = null

    @After
    fun tearDown() {
        session?.close()
        stun?.close()
    }

    /** Saves 1001's credentials (with [stunServer]) in the vault, registers and places an answered call to 2000. */
    private fun placeAnsweredCall(stunServer: String = "") {
        // The session is assigned before register and placeAnsweredCall run, so tearDown can still
        // close it if either of them fails.
        session = PbxSession(stunServer = stunServer).apply {
            register()
            placeAnsweredCall()
        }
    }

    @Test
    fun viaReflectionAndStunMappingReachTheEngineAndDiagnostics() {
        stun = StubServer.stun()
        placeAnsweredCall(stun!!.stunServer)
        // The PBX reflects received=127.0.0.1;rport=<the SIP socket's port> in the Via of its answers.
        assertEquals("127.0.0.1", engine.natMappedIp)
        // On loopback no NAT rewrites the port, so rport equals the engine's own SIP port.
        assertEquals(engine.localPort, engine.natMappedPort)
        assertEquals("127.0.0.1:${engine.localPort}", metrics.natMappedSipEndpoint)
        // coturn maps the RTP socket to itself on loopback; the INVITE's SDP advertises that endpoint.
        val rtp = "127.0.0.1:${engine.rtpAudioEngine.preparePort()}"
        assertEquals(rtp, metrics.stunMappedRtpEndpoint)
        assertEquals(rtp, metrics.lastLocalSdpTarget)
    }

    @Test
    fun aSilentStunServerLeavesTheSdpOnTheViaMappedAddress() {
        // A bound socket that never answers: the binding request times out.
        val silent = DatagramSocket(0, InetAddress.getLoopbackAddress())
        // use closes the silent socket once the call is placed, after the binding request has
        // timed out.
        silent.use { placeAnsweredCall("127.0.0.1:${it.localPort}") }
        assertEquals("no STUN answer", metrics.stunMappedRtpEndpoint)
        // Without a STUN mapping, the SDP target is built from the Via-mapped IP and the RTP port.
        assertEquals("${engine.natMappedIp}:${engine.rtpAudioEngine.preparePort()}", metrics.lastLocalSdpTarget)
    }

    @Test
    fun speakerTogglesAndBluetoothIsUnavailableWithoutAHeadset() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Offers only an earpiece and a speaker, so no Bluetooth device is available.
        shadowOf(audio).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
        )
        // Synchronised, because the collector adds events on an IO thread while the test thread
        // reads them.
        val events = Collections.synchronizedList(mutableListOf<String>())
        // Started before the call is placed, so no event emitted during the test is missed.
        val collector = CoroutineScope(Dispatchers.IO).launch { engine.callEvents.collect { events += it } }
        try {
            placeAnsweredCall()
            // With both devices offered, the call starts on the earpiece.
            assertEquals(AudioRoute.EARPIECE, engine.activeCall.value!!.audioRoute)

            engine.toggleSpeaker()
            assertEquals(listOf(AudioRoute.SPEAKER, true), engine.activeCall.value!!.let { listOf(it.audioRoute, it.isSpeakerOn) })
            // The route is also applied to the AudioManager's communication device, not only to
            // the call's state.
            assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)
            engine.toggleSpeaker()
            assertEquals(listOf(AudioRoute.EARPIECE, false), engine.activeCall.value!!.let { listOf(it.audioRoute, it.isSpeakerOn) })
            assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.communicationDevice!!.type)

            // The first toggle runs without BLUETOOTH_CONNECT and produces the permission notice;
            // the one after the grant finds no headset instead.
            engine.toggleBluetooth()
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
            engine.toggleBluetooth()
            // Waits until at least two Bluetooth events arrive, and their order is asserted below.
            val notices = session!!.waitFor("the Bluetooth notices") { events.filter { "Bluetooth" in it }.takeIf { it.size >= 2 } }
            assertEquals(
                listOf("Grant Bluetooth permission to route audio to headsets.", "No Bluetooth HSP/HFP headset connected."),
                notices
            )
            val call = engine.activeCall.value!!
            // Both failed Bluetooth attempts leave the call on the earpiece, with SCO marked
            // unavailable.
            assertEquals(listOf(AudioRoute.EARPIECE, BluetoothScoState.UNAVAILABLE), listOf(call.audioRoute, call.bluetoothScoState))
        } finally {
            // Cancels the collector so the IO coroutine does not outlive the test.
            collector.cancel()
        }
    }
}
