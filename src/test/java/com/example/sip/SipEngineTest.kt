/*
 * Drives the SIP engine through its public calls against a fresh PbxSession, whose PBX is steered
 * with text commands and answers with text lines. A typical step calls an engine method and waits
 * for the PBX line that confirms the SIP exchange. It then polls the engine's activeCall flow, its
 * registration state or the call log repository. Registration comes first in every test. Within a
 * test, each call must reach the expected state before the next step, because later steps read the
 * state the earlier ones left behind.
 */
package com.example.sip

import com.example.domain.model.CallLifecycleState
import com.example.domain.model.SipRegistrationState
import com.example.testing.PbxSession
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SIP jobs through the engine the application's container builds, against the PBX stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class SipEngineTest {
    /**
     * Reassigned in the expiry test, so the getters below always read the current session.
     */
    private lateinit var session: PbxSession
    private val app get() = session.app
    private val engine get() = session.engine
    private val pbx get() = session.pbx

    @Before
    fun setUp() {
        session = PbxSession()
    }

    @After
    fun tearDown() = session.close()

    /**
     * The lambda returns null while the condition is unmet; the first non-null value is returned,
     * and what names the wait.
     */
    private fun <T> waitFor(what: String, timeoutMs: Long = 10_000, value: () -> T?): T = session.waitFor(what, timeoutMs, value)

    private fun pbxSays(prefix: String, timeoutMs: Long = 10_000) = session.pbxSays(prefix, timeoutMs)

    private fun register() = session.register()

    /**
     * Waits until the engine's current call is in the given state; a call in any other state
     * counts as not there yet.
     */
    private fun activeCall(state: CallLifecycleState, timeoutMs: Long = 10_000) =
        waitFor("call $state", timeoutMs) { engine.activeCall.value?.takeIf { it.state == state } }

    private fun placeAnsweredCall(): String {
        register()
        return session.placeAnsweredCall()
    }

    /**
     * Each poll reads callLogsFlow's first emission afresh, so the row appears once the engine has
     * written it.
     */
    private fun loggedCall(callId: String) = waitFor("call log row") {
        runBlocking { app.container.callLogsRepository.callLogsFlow.first() }.firstOrNull { it.id == callId }
    }

    @Test
    fun optionsPingIsAnsweredByThePbx() {
        register()
        engine.sendOptionsPingNow()
        waitFor("OPTIONS answer") { app.container.diagnosticLogger.snapshot.value.lastOptionsStatus.takeIf { it.startsWith("SIP 200") } }
    }

    @Test
    fun outgoingCallAnsweredThenHungUpIsLoggedWithItsDuration() {
        val callId = placeAnsweredCall()
        pbxSays("ack")
        // Holding the call for over a second gives a whole-second duration of at least 1, checked
        // as 1..10 below.
        Thread.sleep(1_200)
        engine.endActiveCall()
        pbxSays("bye")
        val row = loggedCall(callId)
        assertEquals(listOf("OUTBOUND", "COMPLETED"), listOf(row.direction, row.status))
        assertTrue("duration ${row.durationSeconds}", row.durationSeconds in 1..10)
        // The engine clears activeCall once the hangup completes, and the test ends only after
        // that.
        waitFor("idle") { true.takeIf { engine.activeCall.value == null } }
    }

    /** Has the PBX call 1001 and returns the ringing call's Call-ID once the engine shows it. */
    private fun incomingCall(): String {
        pbx.send("call 1001 3000 Front Desk")
        // The PBX confirms with a line starting "calling", whose second space-separated field is
        // the Call-ID.
        val callId = pbx.awaitLine(10_000) { it.startsWith("calling") }!!.split(" ")[1]
        waitFor("ringing") { engine.activeCall.value?.takeIf { it.callId == callId && it.state == CallLifecycleState.INCOMING_RINGING } }
        return callId
    }

    @Test
    fun incomingCallIsAnsweredDeclinedOrMissed() {
        register()
        val answered = incomingCall()
        engine.answerIncomingCall()
        pbxSays("answered $answered")
        activeCall(CallLifecycleState.ACTIVE)
        pbx.send("bye $answered")
        assertEquals("COMPLETED", loggedCall(answered).status)
        // The engine must drop the finished call before the next INVITE arrives.
        waitFor("idle") { true.takeIf { engine.activeCall.value == null } }

        val declined = incomingCall()
        engine.declineIncomingCall()
        pbxSays("declined $declined 603")
        assertEquals(listOf("INBOUND", "DECLINED"), loggedCall(declined).let { listOf(it.direction, it.status) })
        waitFor("idle") { true.takeIf { engine.activeCall.value == null } }

        val missed = incomingCall()
        // The PBX cancels before anyone answers, so the row is logged as MISSED in both direction
        // and status and keeps the caller's display name.
        pbx.send("cancel $missed")
        pbxSays("cancelled $missed")
        assertEquals(listOf("MISSED", "MISSED", "Front Desk"), loggedCall(missed).let { listOf(it.direction, it.status, it.remoteDisplayName) })
    }

    @Test
    fun doNotDisturbRejectsIncomingCallsAsBusy() {
        register()
        val settings = app.container.appSettingsPreferences
        // setDndEnabled suspends, hence runBlocking; the finally block turns it off again so the
        // setting does not carry past this test.
        runBlocking { settings.setDndEnabled(true) }
        try {
            // Gives the engine time to observe the changed setting before the INVITE arrives.
            Thread.sleep(300)
            pbx.send("call 1001 3000")
            val callId = pbx.awaitLine(10_000) { it.startsWith("calling") }!!.split(" ")[1]
            // With Do Not Disturb on, the PBX reports a decline with status 486, and the call
            // never becomes the engine's activeCall.
            pbxSays("declined $callId 486")
            assertEquals(listOf("MISSED", "DECLINED"), loggedCall(callId).let { listOf(it.direction, it.status) })
            assertEquals(null, engine.activeCall.value)
        } finally {
            runBlocking { settings.setDndEnabled(false) }
        }
    }

    @Test
    fun holdAndResumeSendReInvitesAndDtmfIsRecorded() {
        val callId = placeAnsweredCall()
        // toggleHold alternates: the first call puts the call on hold and the second resumes it,
        // each confirmed by a PBX line and then by the call's state.
        engine.toggleHold()
        pbxSays("hold $callId")
        activeCall(CallLifecycleState.ON_HOLD)
        engine.toggleHold()
        pbxSays("resume $callId")
        activeCall(CallLifecycleState.ACTIVE)

        engine.sendDtmf('5')
        engine.sendDtmf('#')
        // dtmfHistory holds the sent digits in order as one string.
        assertEquals("5#", engine.activeCall.value!!.dtmfHistory)
    }

    @Test
    fun waitingCallIsAnsweredThenSwappedWithTheHeldOne() {
        val first = placeAnsweredCall()
        pbx.send("call 1001 3000")
        val second = pbx.awaitLine(10_000) { it.startsWith("calling") }!!.split(" ")[1]
        pbxSays("ringing $second")
        // The second INVITE, arriving during an answered call, shows up as waitingIncomingCall on
        // the current call instead of replacing it.
        waitFor("waiting call") { engine.activeCall.value?.waitingIncomingCall?.takeIf { it.callId == second } }

        // The PBX must see the first call held before the second is answered; afterwards the first
        // call is the heldSecondaryCall of the front one.
        engine.answerWaitingCall()
        pbxSays("hold $first")
        pbxSays("answered $second")
        val swapped = waitFor("waiting call in front") { engine.activeCall.value?.takeIf { it.callId == second } }
        assertEquals(first, swapped.heldSecondaryCall?.callId)

        // swapCalls holds the front call and resumes the held one, so the two trade places.
        engine.swapCalls()
        pbxSays("hold $second")
        pbxSays("resume $first")
        val back = waitFor("first call in front") { engine.activeCall.value?.takeIf { it.callId == first } }
        assertEquals(second, back.heldSecondaryCall?.callId)
    }

    @Test
    fun proOnlyJobsStopAtTheUpgradeGateForAFreeUser() {
        val events = Collections.synchronizedList(mutableListOf<String>())
        // Collection starts before the gated requests so no event is missed; it runs on
        // Dispatchers.IO and is cancelled in the finally block.
        val collector = CoroutineScope(Dispatchers.IO).launch { engine.callEvents.collect { events += it } }
        try {
            register()
            // Each of the four requests below emits one upgrade message, and the list must match
            // the order the requests were made.
            engine.transferCall("2001")
            engine.startConsultativeCall("2001")
            engine.startThreeWayConference("2001")
            engine.toggleInCallRecording()
            waitFor("gate messages") { events.takeIf { it.size >= 4 } }
            assertEquals(
                listOf("Call Transfer (SIP REFER)", "Attended Warm Transfer", "3-Way Call Conferencing", "Call Recording")
                    .map { "$it requires PulseSIP Pro." },
                events.toList()
            )
            // Voicemail (MWI) is not subscribed for a free user.
            assertNull(pbx.awaitLine(1_000) { it.startsWith("subscribe") })
            // awaitLine gives null when no subscribe line comes within 1 s, and the engine's MWI
            // state stays unsubscribed.
            assertFalse(engine.voicemailMwiState.value.isSubscribed)
        } finally {
            collector.cancel()
        }
    }

    @Test
    fun disconnectDropsTheRegistration() {
        register()
        engine.disconnectSip()
        // The Offline state is read straight after disconnectSip returns, so the call must set it
        // before returning.
        assertEquals(SipRegistrationState.Offline, engine.registrationState.value)
        assertFalse(engine.isTransportLiveAndRegistered())
    }

    @Test
    fun registersWithDigestAuthAndRefreshesBeforeExpiry() {
        // Closes the default session's PBX and starts a session whose PBX caps the registration
        // expiry at 3 s.
        session.pbx.close()
        session = PbxSession("--max-expires", "3")
        register()
        val first = engine.registrationState.value as SipRegistrationState.Registered
        // The engine reports the PBX's 3 s cap as the registration expiry.
        assertEquals(3, first.expiresSeconds)
        // Expiry 3 s: the refresh REGISTER goes out after two thirds of it.
        pbxSays("registered 1001", timeoutMs = 6_000)
        // After the refresh, the engine still reports a live transport that is registered.
        assertTrue(engine.isTransportLiveAndRegistered())
    }
}
