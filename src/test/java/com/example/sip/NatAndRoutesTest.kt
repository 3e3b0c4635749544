package com.example.sip

import android.Manifest
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.example.PulseSipApplication
import com.example.domain.model.AudioRoute
import com.example.domain.model.BluetoothScoState
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipRegistrationState
import com.example.domain.model.SipTransport
import com.example.testing.FakeAndroidKeyStore
import com.example.testing.StubServer
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** NAT discovery (Via received/rport, STUN via coturn) and in-call audio routes, through the container's engine and the PBX stand-in. */
@RunWith(RobolectricTestRunner::class)
class NatAndRoutesTest {
    private val app get() = RuntimeEnvironment.getApplication() as PulseSipApplication
    private val engine get() = app.container.sipEngine
    private val metrics get() = app.container.diagnosticLogger.snapshot.value
    private val pbx = StubServer.start("pbx.py", "--account", "1001:secret", "--answer-after", "0.3")
    private var stun: StubServer? = null

    @After
    fun tearDown() {
        engine.disconnectSip()
        pbx.close()
        stun?.close()
    }

    private fun <T> waitFor(what: String, timeoutMs: Long = 20_000, value: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Saves 1001's credentials (with [stunServer]) in the vault, registers and places an answered call to 2000. */
    private fun placeAnsweredCall(stunServer: String = "") {
        FakeAndroidKeyStore.install()
        runBlocking {
            app.container.appSettingsPreferences.setDndEnabled(false)
            app.container.vault.saveAndEncrypt(
                SipCredentials(
                    sipUsername = "1001", sipPassword = "secret", sipDomain = "127.0.0.1", port = pbx.port,
                    transport = SipTransport.UDP, stunServer = stunServer
                )
            )
        }
        engine.connectAndRegister()
        waitFor("registration") { engine.registrationState.value as? SipRegistrationState.Registered }
        engine.placeOutgoingCall("2000")
        assertNotNull("PBX never reported the INVITE", pbx.awaitLine(20_000) { it.startsWith("invite") })
        waitFor("the answered call") { engine.activeCall.value?.takeIf { it.state == CallLifecycleState.ACTIVE } }
    }

    @Test
    fun viaReflectionAndStunMappingReachTheEngineAndDiagnostics() {
        stun = StubServer.stun()
        placeAnsweredCall(stun!!.stunServer)
        // The PBX reflects received=127.0.0.1;rport=<the SIP socket's port> in the Via of its answers.
        assertEquals("127.0.0.1", engine.natMappedIp)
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
        silent.use { placeAnsweredCall("127.0.0.1:${it.localPort}") }
        assertEquals("no STUN answer", metrics.stunMappedRtpEndpoint)
        assertEquals("${engine.natMappedIp}:${engine.rtpAudioEngine.preparePort()}", metrics.lastLocalSdpTarget)
    }

    @Test
    fun speakerTogglesAndBluetoothIsUnavailableWithoutAHeadset() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        shadowOf(audio).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
        )
        val events = Collections.synchronizedList(mutableListOf<String>())
        val collector = CoroutineScope(Dispatchers.IO).launch { engine.callEvents.collect { events += it } }
        try {
            placeAnsweredCall()
            assertEquals(AudioRoute.EARPIECE, engine.activeCall.value!!.audioRoute)

            engine.toggleSpeaker()
            assertEquals(listOf(AudioRoute.SPEAKER, true), engine.activeCall.value!!.let { listOf(it.audioRoute, it.isSpeakerOn) })
            assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)
            engine.toggleSpeaker()
            assertEquals(listOf(AudioRoute.EARPIECE, false), engine.activeCall.value!!.let { listOf(it.audioRoute, it.isSpeakerOn) })
            assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.communicationDevice!!.type)

            engine.toggleBluetooth()
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
            engine.toggleBluetooth()
            val notices = waitFor("the Bluetooth notices") { events.filter { "Bluetooth" in it }.takeIf { it.size >= 2 } }
            assertEquals(
                listOf("Grant Bluetooth permission to route audio to headsets.", "No Bluetooth HSP/HFP headset connected."),
                notices
            )
            val call = engine.activeCall.value!!
            assertEquals(listOf(AudioRoute.EARPIECE, BluetoothScoState.UNAVAILABLE), listOf(call.audioRoute, call.bluetoothScoState))
        } finally {
            collector.cancel()
        }
    }
}
