/*
 * Checks that DiagnosticLogger ignores log calls while disabled. Once enabled, events are expected
 * in the snapshot timeline with secret-looking values replaced by [REDACTED].
 * formatShareableReport is expected to join the account, transport, permissions, last SIP status
 * and that timeline into one text.
 */
package com.example.diagnostics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DiagnosticLoggerTest {

    @Test
    fun eventsAreRecordedOnlyWhileEnabledRedactedAndReported() {
        val logger = DiagnosticLogger()
        logger.log(DiagnosticCategory.SIP, "dropped while off")
        assertTrue(logger.snapshot.value.events.isEmpty())

        // Enabling adds its own "[Network] On-demand diagnostics enabled" event, which is why the
        // timeline counts 2.
        logger.isEnabled = true
        logger.log(DiagnosticCategory.SIP, "REGISTER 401",
            """Digest username="1001", response="abc123" Authorization: Bearer tok.en {"sipPassword": "hunter2"}""")
        logger.updateMetrics { it.copy(lastSipStatus = "200 OK") }
        // The three booleans appear in the report as MIC, NOTIF and BT, in that order.
        val report = logger.formatShareableReport("1.1", "1001@pbx.test:5060", "UDP", 5060, "Registered", true, false, true)

        // Each assertion's message is the secret itself, so a failure names which value leaked.
        listOf("abc123", "tok.en", "hunter2").forEach { assertFalse(it, report.contains(it)) }
        listOf(
            "Account: 1001@pbx.test:5060 | Transport: UDP:5060",
            "Permissions: MIC=true, NOTIF=false, BT=true",
            "Last SIP Status: 200 OK",
            "--- Recent Timeline (2 events) ---",
            "[Network] On-demand diagnostics enabled",
            """[SIP] REGISTER 401 -> Digest username="1001", response="[REDACTED]" Authorization: Bearer [REDACTED] {"sipPassword":"[REDACTED]"}"""
        ).forEach { assertTrue(it, report.contains(it)) }

        // Clearing leaves a single event recording the clear.
        logger.clear()
        assertEquals(listOf("Diagnostics cleared"), logger.snapshot.value.events.map { it.title })
    }
}
