/*
 * Launches MainActivity with intent extras and follows them through the UI and through pbx.py's
 * output. The server starts at construction, so each test instance gets its own. app is set inside
 * each test because the launch extras differ. One test opens the call log tab from a launch extra
 * and a settings section from a new intent; the other places a quick-dial call from a new intent,
 * then answers a ringing call with the answer extra.
 */
package com.example.ui.screens

import com.example.MainActivity
import com.example.testing.AppDriver
import com.example.testing.StubServer
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity's entry points: deep links to a tab or settings section, quick dial, and the answer intent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class DeepLinkTest {
    private val pbx = StubServer.start("pbx.py", "--account", "1001:secret", "--answer-after", "0.3")
    private lateinit var app: AppDriver

    @After
    fun tearDown() {
        app.close()
        pbx.close()
    }

    @Test
    fun deepLinksOpenTheTabAndTheSettingsSection() {
        app = AppDriver.launch(mapOf("extra_initial_tab" to "call_logs"))
        app.signIn(pbx.port)
        assertTrue(app.hasText("No calls yet."))
        app.newIntent { putExtra("extra_settings_section", SettingsSection.SIP_KEEPALIVE.name) }
        app.waitUntil("the keep-alive section") { app.hasText("SIP OPTIONS keep-alive") }
        // The link opens its section once: back on the tab later, the hub shows.
        app.click("Dialer")
        app.click("Settings")
        app.settle(1_000)
        assertNull(app.findOrNull("Back"))
    }

    @Test
    fun quickDialPlacesTheCallAndTheAnswerIntentAnswersOne() {
        app = AppDriver.launch()
        app.signIn(pbx.port)
        // The URI has spaces on both sides; the invite to 2003 shows that they are trimmed before
        // dialling.
        app.newIntent { putExtra("extra_quick_dial_uri", " 2003 "); putExtra("extra_quick_dial_name", "Reception") }
        assertNotNull(pbx.awaitLine(15_000) { it.startsWith("invite") && "to=2003" in it })
        app.waitUntil("the call panel", 30_000) { app.hasText("Connected") && app.hasText("Reception") }
        app.click("call_hangup")
        app.waitUntil("the dialer after the call", 30_000) { app.findOrNull("place_call_button") != null }

        pbx.send("call 1001 3000")
        app.waitUntil("the ringing call", 30_000) { app.hasText("Incoming call") }
        app.newIntent { putExtra(MainActivity.EXTRA_ANSWER_INCOMING_CALL, true) }
        // The answer intent alone, with no tap, must make the server see the call answered.
        assertNotNull(pbx.awaitLine(15_000) { it.startsWith("answered") })
    }
}
