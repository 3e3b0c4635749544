/*
 * Checks the quick-dial widget through a PbxSession whose setUp leaves exactly two contacts, one
 * of them a favourite. The test binds widget 7 before registering, so the engine's registration
 * change is what draws it. It then reads the status, the contact rows and their visibility, clicks
 * the second row and checks the intent it starts, and finally disconnects to see Offline.
 */
package com.example.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.view.View
import android.widget.TextView
import com.example.MainActivity
import com.example.R
import com.example.data.local.ContactEntity
import com.example.testing.PbxSession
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
 * The quick-dial widget pinned on the home screen: the engine's registration change refreshes it
 * through the manifest's provider, and a contact row opens MainActivity to dial that contact.
 */
@RunWith(RobolectricTestRunner::class)
class QuickDialWidgetProviderTest {
    private lateinit var session: PbxSession
    /**
     * These are getters rather than stored values because session exists only after setUp.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(session.app))
    private val repository get() = session.app.container.callLogsRepository

    @Before
    fun setUp() {
        session = PbxSession()
        runBlocking {
            // The database outlives a test's application: start from this test's contacts only.
            repository.contactsFlow.first().forEach { repository.deleteContact(it.id) }
            repository.upsertContact(ContactEntity(displayName = "Front Desk", sipExtensionOrUri = "sip:3000@127.0.0.1"))
            repository.upsertContact(ContactEntity(displayName = "Ada", sipExtensionOrUri = "2001", isFavorite = true))
        }
    }

    @After
    fun tearDown() = session.close()

    /**
     * Reads a TextView's text by ID; requireViewById throws if the view is missing.
     */
    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()

    @Test
    fun widgetShowsRegistrationAndContactsAndARowOpensQuickDial() {
        val widgetId = 7
        widgets.bindAppWidgetId(widgetId, ComponentName(session.app, QuickDialWidgetProvider::class.java))
        session.register()
        // The lambda returns the view only once the status reads Online, and null before that, so
        // waitFor hands back the drawn widget.
        val view = session.waitFor("the widget showing Online") {
            widgets.getViewFor(widgetId)?.takeIf { it.text(R.id.widget_reg_status) == "Online" }
        }
        assertEquals(
            listOf("Ada", "2001", "Front Desk", "3000"),
            listOf(R.id.widget_contact_name_1, R.id.widget_contact_num_1, R.id.widget_contact_name_2, R.id.widget_contact_num_2).map { view.text(it) }
        )
        assertEquals(
            listOf(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE),
            listOf(R.id.widget_empty_text, R.id.widget_contact_row_1, R.id.widget_contact_row_2, R.id.widget_contact_row_3)
                .map { view.requireViewById<View>(it).visibility }
        )

        view.requireViewById<View>(R.id.widget_contact_row_2).performClick()
        val opened = shadowOf(session.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals(
            listOf("sip:3000@127.0.0.1", "Front Desk"),
            listOf(opened.getStringExtra("extra_quick_dial_uri"), opened.getStringExtra("extra_quick_dial_name"))
        )

        session.engine.disconnectSip()
        // true.takeIf turns the check into a non-null value for waitFor once the status reads
        // Offline.
        session.waitFor("the widget showing Offline") { true.takeIf { widgets.getViewFor(widgetId).text(R.id.widget_reg_status) == "Offline" } }
    }
}
