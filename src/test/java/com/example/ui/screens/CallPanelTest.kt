/*
 * Drives calls through MainActivity against pbx.py, told to answer outgoing calls after 0.3
 * seconds and able to place or end calls when sent commands. Each test checks both sides: the UI
 * through AppDriver waits, and the server through lines found by awaitLine. Outgoing calls share
 * dialAnsweredCall, which keys 2000, waits for the invite and then for Connected. The tests cover
 * in-call controls and the call log, ringing calls answered and declined, and the Pro gate before
 * consult and conference.
 */
package com.example.ui.screens

import com.example.testing.AppDriver
import com.example.testing.StubServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Calls through MainActivity's dialer and call panel, signed in to the PBX stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CallPanelTest {
    private lateinit var pbx: StubServer
    private lateinit var app: AppDriver

    @Before
    fun setUp() {
        pbx = StubServer.start("pbx.py", "--account", "1001:secret", "--answer-after", "0.3")
        app = AppDriver.launch()
        app.signIn(pbx.port)
    }

    @After
    fun tearDown() {
        app.close()
        pbx.close()
    }

    /**
     * Fails with the prefix in the message when awaitLine returns null, that is, when no matching
     * line arrives within 15 000 ms.
     */
    private fun pbxSays(prefix: String) = assertNotNull("PBX never reported '$prefix'", pbx.awaitLine(15_000) { it.startsWith(prefix) })

    /** Dials 2000 on the keypad; the PBX stand-in answers it. */
    private fun dialAnsweredCall() {
        "2000".forEach { app.click("dial_key_$it") }
        app.click("place_call_button")
        // Waiting for the invite first tells apart a call the server never saw from one it saw but
        // the UI did not show as answered.
        pbxSays("invite")
        app.waitUntil("the answered call", 30_000) { app.hasText("Connected") }
    }

    @Test
    fun keypadCallIsAnsweredControlledFromThePanelHungUpAndLogged() {
        dialAnsweredCall()

        app.click("Mute or unmute")
        assertTrue(app.isOn("Mute or unmute"))
        app.click("Hold or resume")
        pbxSays("hold")
        app.waitUntil("hold") { app.hasText("On hold") }
        app.click("Hold or resume")
        pbxSays("resume")
        app.click("Show or hide keypad")
        app.click("5")
        app.click("#")
        // The check needs the exact string 5# among the shown texts, so both digits must appear
        // joined in order.
        app.waitUntil("the DTMF digits") { "5#" in app.texts() }

        app.click("call_hangup")
        pbxSays("bye")
        app.waitUntil("the dialer after the call", 30_000) { app.findOrNull("place_call_button") != null }

        app.click("Call logs")
        app.waitUntil("the call's row") { app.hasText("outbound · completed") }
        app.type("logs_search", "nobody")
        assertTrue(app.hasText("No calls match the filters."))
        app.type("logs_search", "2000")
        assertTrue(app.hasText("outbound · completed"))
        // Finds the delete control by the start of its label because the test does not fix the
        // rest of that label.
        app.click(app.texts().first { it.startsWith("Delete call with") })
        app.waitUntil("the row deleted") { app.hasText("No calls yet.") }
    }

    @Test
    fun incomingCallRingsWithAnswerAndDecline() {
        pbx.send("call 1001 3000 Front Desk")
        app.waitUntil("the ringing call", 30_000) { app.hasText("Incoming call") && app.hasText("Front Desk") }
        app.click("Answer call")
        pbxSays("answered")
        app.waitUntil("the answered call") { app.hasText("Connected") }
        // Here the server ends the call, so the app must go back to the dialer without any tap.
        pbx.send("bye 1001")
        app.waitUntil("the dialer after the call", 30_000) { app.findOrNull("place_call_button") != null }

        pbx.send("call 1001 3000 Front Desk")
        app.waitUntil("the second ringing call", 30_000) { app.hasText("Incoming call") }
        app.click("Decline call")
        pbxSays("declined")
        app.waitUntil("the dialer after declining", 30_000) { app.findOrNull("place_call_button") != null }
        assertFalse(app.hasText("Incoming call"))
    }

    @Test
    fun consultAndConferenceStopAtTheUpgradeSheetForAFreeUser() {
        dialAnsweredCall()
        app.type("call_transfer_target", "2001")

        app.click("Consult")
        app.waitUntil("the transfer upgrade sheet") { app.hasText("Call Transfer is a Pro feature") }
        app.click("Not now")
        app.click("Conference")
        app.waitUntil("the conference upgrade sheet") { app.hasText("3-Way Conferencing is a Pro feature") }
        // Null after two seconds means neither sheet let an invite or a refer reach the server.
        assertNull(pbx.awaitLine(2_000) { it.startsWith("invite") || it.startsWith("refer") })
    }
}
