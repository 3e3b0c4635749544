/*
 * Each test starts from a registered PbxSession and works through Robolectric's TelecomManager
 * shadow. The test picks up the call the engine reported and allows it, which yields the service's
 * VoipConnection. It then calls the connection's callbacks directly, as the system would, and
 * checks the connection's state and disconnect cause. It also checks the PBX's confirming lines
 * and the call log row. A call must be allowed through the shadow before any callback can run on
 * its connection.
 */
package com.example.telecom

import android.Manifest
import android.content.Intent
import android.telecom.Connection
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import com.example.domain.model.CallLifecycleState
import com.example.testing.PbxSession
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The self-managed Telecom path: the engine reports the PBX's incoming call to Telecom, Telecom
 * (Robolectric) creates VoipConnectionService's connection for it, and the system's answer,
 * disconnect and reject requests on that connection drive the engine's call; an outgoing call's
 * connection follows the engine's call.
 */
@RunWith(RobolectricTestRunner::class)
class VoipConnectionTest {
    private lateinit var session: PbxSession
    /**
     * The shadow records the calls the app reports to Telecom and lets the test allow them, which
     * makes VoipConnectionService create the connection.
     */
    private val telecom get() = shadowOf(session.app.getSystemService(TelecomManager::class.java))

    @Before
    fun setUp() {
        session = PbxSession("--answer-after", "-1")
        session.register()
    }

    @After
    fun tearDown() = session.close()

    /** Lets Telecom accept the engine's report of [callId]; returns the connection the service made. */
    private fun telecomConnection(callId: String): VoipConnection {
        val report = session.waitFor("Telecom report of $callId") {
            // The engine's report carries the Call-ID in its extras under EXTRA_CALL_ID, and the
            // latest matching report is taken.
            telecom.allIncomingCalls.lastOrNull { it.extras.getString(VoipTelecomController.EXTRA_CALL_ID) == callId }
        }
        // allowIncomingCall returns the Connection the service created for the report.
        val connection = telecom.allowIncomingCall(report) as VoipConnection
        // A fresh incoming connection is ringing and shows the display name the PBX sent with the
        // call.
        assertEquals(listOf(Connection.STATE_RINGING, "Front Desk"), listOf(connection.state, connection.callerDisplayName))
        return connection
    }

    @Test
    fun connectionAnswersDisconnectsAndRejectsTheEngineCall() {
        // Telecom binds the service of the app's phone account by its manifest entry.
        val declared = session.app.packageManager.resolveService(Intent(ConnectionService.SERVICE_INTERFACE).setPackage(session.app.packageName), 0)!!.serviceInfo
        // The service must be declared with the bind permission Telecom requires, or Telecom could
        // not bind it.
        assertEquals(listOf(VoipConnectionService::class.java.name, Manifest.permission.BIND_TELECOM_CONNECTION_SERVICE), listOf(declared.name, declared.permission))

        val answered = session.incomingCall()
        val connection = telecomConnection(answered)
        // onAnswer stands in for the system's answer; the engine answers, and the connection
        // follows the call to STATE_ACTIVE.
        connection.onAnswer()
        session.pbxSays("answered $answered")
        session.call(CallLifecycleState.ACTIVE)
        assertEquals(Connection.STATE_ACTIVE, connection.state)

        connection.onDisconnect()
        session.pbxSays("bye $answered")
        session.waitIdle()
        // A hangup requested through onDisconnect ends the connection with cause LOCAL.
        assertEquals(DisconnectCause.LOCAL, connection.disconnectCause.code)
        val row = session.waitFor("call log row") {
            runBlocking { session.app.container.callLogsRepository.callLogsFlow.first() }.firstOrNull { it.id == answered }
        }
        assertEquals(listOf("INBOUND", "COMPLETED"), listOf(row.direction, row.status))

        val rejected = session.incomingCall()
        // onReject makes the engine decline the call, which the PBX sees with status 603.
        telecomConnection(rejected).onReject()
        session.pbxSays("declined $rejected 603")
        session.waitIdle()
    }

    @Test
    fun outgoingCallsConnectionFollowsTheEngineCall() {
        // Placing a self-managed outgoing call needs MANAGE_OWN_CALLS, granted here before the
        // call is placed.
        shadowOf(session.app).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS)
        session.engine.placeOutgoingCall("2000")
        val placed = session.waitFor("Telecom outgoing call") { telecom.allOutgoingCalls.lastOrNull() }
        val connection = telecom.allowOutgoingCall(placed) as VoipConnection
        // The outgoing connection starts in STATE_DIALING before the PBX has answered.
        assertEquals(Connection.STATE_DIALING, connection.state)

        // The PBX's line starting "invite" carries the Call-ID as its second field, which the test
        // then tells the PBX to answer.
        val callId = session.pbxSays("invite").split(" ")[1]
        session.pbx.send("answer $callId")
        session.call(CallLifecycleState.ACTIVE)
        session.waitFor("connection active") { true.takeIf { connection.state == Connection.STATE_ACTIVE } }

        session.engine.endActiveCall()
        session.pbxSays("bye $callId")
        session.waitFor("connection disconnected") { true.takeIf { connection.state == Connection.STATE_DISCONNECTED } }
        // Once the call ends, the service's activeConnections map no longer holds an entry for it.
        assertFalse(VoipConnectionService.activeConnections.containsKey(callId))
    }
}
