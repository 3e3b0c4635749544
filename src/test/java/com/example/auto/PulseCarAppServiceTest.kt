/*
 * Drives the app's car service through the car app library's test host. The test first checks that
 * the manifest exposes the service, then creates a session and resumes it so the home screen is
 * pushed. It then polls that screen's list template until rows appear. The database is seeded with
 * one favourite contact and one missed call, so the idle list should hold exactly those two rows.
 * Clicking the contact row should send an INVITE to the PBX, and once the call is active, the
 * hang-up row should send BYE and let the session return to idle.
 */
package com.example.auto

import android.content.Intent
import androidx.car.app.CarAppService
import androidx.car.app.OnDoneCallback
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import com.example.data.local.ContactEntity
import com.example.domain.model.CallDirection
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.CallStatus
import com.example.testing.PbxSession
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The Android Auto screen, with the car app library's test host standing in for the car: the app's
 * car service opens its session, whose home screen lists contacts and recent calls and dials from a
 * row through the engine, against the PBX stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PulseCarAppServiceTest {
    /**
     * Rebuilt in setUp and closed in tearDown, so each test gets its own session.
     */
    private lateinit var session: PbxSession
    /**
     * A getter rather than a stored value, so it always reads the container of the session built
     * in setUp.
     */
    private val repository get() = session.app.container.callLogsRepository

    @Before
    fun setUp() {
        session = PbxSession()
        runBlocking {
            // The database outlives a test's application: start from this test's rows only.
            repository.contactsFlow.first().forEach { repository.deleteContact(it.id) }
            repository.callLogsFlow.first().forEach { repository.deleteCallLog(it.id) }
            // A favourite with extension 2001; the idle list expects this row first, with the text
            // "Call · 2001".
            repository.upsertContact(ContactEntity(displayName = "Ada", sipExtensionOrUri = "2001", isFavorite = true))
            // A missed call with zero duration and an empty codec; its row is expected to show the
            // direction and the remote URI, not a name lookup.
            repository.recordLocalCall(
                callId = "car-recent", remoteUri = "sip:3000@127.0.0.1", remoteDisplayName = "Front Desk",
                direction = CallDirection.MISSED, status = CallStatus.MISSED, startedAtEpochMs = System.currentTimeMillis(),
                durationSeconds = 0, codec = "", sipDomain = "127.0.0.1"
            )
        }
        // Registration comes after seeding; the screen title checked later reads "Connected
        // (UDP)".
        session.register()
    }

    @After
    fun tearDown() = session.close()

    /**
     * Polls through waitFor: a null from the lambda means "not yet", either because the title
     * differs or because the list is empty. Every item is cast to Row, so any other item type
     * throws instead of waiting.
     */
    private fun rows(screen: PulseCarHomeScreen, title: String) = session.waitFor("car screen '$title'") {
        (screen.onGetTemplate() as ListTemplate).takeIf { it.title.toString() == title }
            ?.singleList?.items?.map { it as Row }?.takeIf { it.isNotEmpty() }
    }

    /**
     * single() throws when no row or more than one row carries the title, and the !! fails for a
     * row without a click handler. The OnDoneCallback relies on the interface's default methods.
     */
    private fun List<Row>.click(title: String) =
        single { it.title.toString() == title }.onClickDelegate!!.sendClick(object : OnDoneCallback {})

    @Test
    fun carScreenListsContactsAndRecentCallsAndDialsFromARow() {
        // The car host finds the app's car service by its manifest entry.
        val declared = session.app.packageManager.resolveService(Intent(CarAppService.SERVICE_INTERFACE).setPackage(session.app.packageName), 0)!!.serviceInfo
        assertEquals(PulseCarAppService::class.java.name, declared.name)
        val service = Robolectric.setupService(PulseCarAppService::class.java)
        val carContext = TestCarContext.createCarContext(session.app)
        // Moving the session to RESUMED creates its first screen, which TestScreenManager records
        // as pushed.
        SessionController(service.onCreateSession(), carContext, Intent()).moveToState(Lifecycle.State.RESUMED)
        // single() also asserts that exactly one screen was pushed.
        val screen = carContext.getCarService(TestScreenManager::class.java).screensPushed.single() as PulseCarHomeScreen
        // The screen has its own lifecycle, separate from the session's, and is resumed here
        // before its template is read.
        ScreenController(screen).moveToState(Lifecycle.State.RESUMED)

        val idle = rows(screen, "PulseSIP · Connected (UDP)")
        assertEquals(
            listOf("Ada" to "Call · 2001", "Front Desk" to "Recent · missed · sip:3000@127.0.0.1"),
            idle.map { it.title.toString() to it.texts.single().toString() }
        )

        idle.click("Ada")
        // The row click dials through the engine; what the PBX reports for the INVITE must name
        // extension 2001.
        assertTrue(session.pbxSays("invite").contains("to=2001"))
        session.call(CallLifecycleState.ACTIVE)
        // rows already waits for a non-empty list with the right title; this outer wait repeats it
        // until the in-call "Hang Up Call" row has replaced the idle rows.
        val inCall = session.waitFor("in-call rows") { rows(screen, "PulseSIP · Connected (UDP)").takeIf { r -> r.any { it.title.toString() == "Hang Up Call" } } }
        inCall.click("Hang Up Call")
        // The BYE must reach the PBX before the session is expected to go idle.
        session.pbxSays("bye")
        session.waitIdle()
    }
}
