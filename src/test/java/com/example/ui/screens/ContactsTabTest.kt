/*
 * Drives the contacts tab and the dialer's speed dial through AppDriver, signed in to pbx.py,
 * which answers calls after 0.3 seconds. The first test creates a contact in the UI and takes it
 * through edit, favourite and delete, finding its buttons by labels that carry the contact's name.
 * The second writes a contact straight into the repository, assigns it to key 1 in the speed dial
 * panel, and checks that the server sees an invite to its number.
 */
package com.example.ui.screens

import com.example.data.local.ContactEntity
import com.example.testing.AppDriver
import com.example.testing.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The directory in MainActivity's contacts tab, and speed dial from the dialer, signed in to the PBX stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ContactsTabTest {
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

    @Test
    fun contactIsAddedEditedFavouritedAndDeleted() {
        app.click("Contacts")
        app.click("contacts_add")
        app.type("contact_name", "Alice")
        app.type("contact_uri", "2001")
        app.click("Save")
        app.waitUntil("the new contact") { app.hasText("Alice") && app.hasText("2001") }

        app.click("Edit Alice")
        app.type("contact_name", "Alice Smith")
        app.click("Save")
        // After the rename the buttons carry the new name, so finding this one proves the edit was
        // saved.
        app.waitUntil("the edited contact") { app.findOrNull("Favourite Alice Smith") != null }
        app.click("Favourite Alice Smith")
        app.waitUntil("the favourite") { app.findOrNull("Unfavourite Alice Smith") != null }

        app.click("Delete Alice Smith")
        app.waitUntil("the empty directory") { app.hasText("No contacts yet.") }
    }

    @Test
    fun speedDialIsAssignedThenCalledFromTheDialersPanel() {
        // Bypasses the UI, and runBlocking waits for the repository write to return, so the picker
        // has the contact to list.
        runBlocking { app.container.callLogsRepository.upsertContact(ContactEntity(displayName = "Bob", sipExtensionOrUri = "2002")) }
        app.click("dial_speed_dial_button")
        app.click("Empty (Tap to assign)")
        assertTrue(app.hasText("Assign Key '1' Speed Dial"))
        app.waitUntil("the directory in the picker") { app.hasText("Bob") }
        app.click("Bob")
        // The name stays on screen in the slot while the picker's title disappears.
        app.waitUntil("slot 1 taken") { app.hasText("Bob") && !app.hasText("Assign Key") }

        app.click("Bob")
        assertNotNull(pbx.awaitLine(15_000) { it.startsWith("invite") && "to=2002" in it })
        app.waitUntil("the call panel", 30_000) { app.hasText("Connected") && app.hasText("Bob") }
    }
}
