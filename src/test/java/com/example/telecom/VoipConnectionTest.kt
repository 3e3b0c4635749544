package com.example.telecom

import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import com.example.domain.model.CallLifecycleState
import com.example.service.PbxSession
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The self-managed Telecom path: the engine reports the PBX's incoming call to Telecom, Telecom
 * (Robolectric) creates VoipConnectionService's connection for it, and the system's answer,
 * disconnect and reject requests on that connection drive the engine's call.
 */
@RunWith(RobolectricTestRunner::class)
class VoipConnectionTest {
    private lateinit var session: PbxSession
    private val telecom get() = shadowOf(session.app.getSystemService(TelecomManager::class.java))

    @Before
    fun setUp() {
        session = PbxSession()
        session.register()
    }

    @After
    fun tearDown() = session.close()

    /** Lets Telecom accept the engine's report of [callId]; returns the connection the service made. */
    private fun telecomConnection(callId: String): VoipConnection {
        val report = session.waitFor("Telecom report of $callId") {
            telecom.allIncomingCalls.lastOrNull { it.extras.getString(VoipTelecomController.EXTRA_CALL_ID) == callId }
        }
        val connection = telecom.allowIncomingCall(report) as VoipConnection
        assertEquals(listOf(Connection.STATE_RINGING, "Front Desk"), listOf(connection.state, connection.callerDisplayName))
        return connection
    }

    @Test
    fun connectionAnswersDisconnectsAndRejectsTheEngineCall() {
        val answered = session.incomingCall()
        val connection = telecomConnection(answered)
        connection.onAnswer()
        session.pbxSays("answered $answered")
        session.call(CallLifecycleState.ACTIVE)
        assertEquals(Connection.STATE_ACTIVE, connection.state)

        connection.onDisconnect()
        session.pbxSays("bye $answered")
        session.waitIdle()
        assertEquals(DisconnectCause.LOCAL, connection.disconnectCause.code)
        val row = session.waitFor("call log row") {
            runBlocking { session.app.container.callLogsRepository.callLogsFlow.first() }.firstOrNull { it.id == answered }
        }
        assertEquals(listOf("INBOUND", "COMPLETED"), listOf(row.direction, row.status))

        val rejected = session.incomingCall()
        telecomConnection(rejected).onReject()
        session.pbxSays("declined $rejected 603")
        session.waitIdle()
    }
}
