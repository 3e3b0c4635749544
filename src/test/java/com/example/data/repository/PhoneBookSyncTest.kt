/*
 * Runs the whole app through AppDriver against a PBX started by StubServer from pbx.py with
 * account 1001. Before each test it signs in and opens the Contacts tab. The device phone book is
 * DeviceContacts, registered under ContactsContract.AUTHORITY, so every phone query returns the
 * same single starred contact. One test grants READ_CONTACTS and checks the import, its
 * idempotence and how the row is stored. The other leaves the permission ungranted, answers the
 * request with a denial and expects the settings dialog and an empty contact list.
 */
package com.example.data.repository

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract
import com.example.testing.AppDriver
import com.example.testing.StubServer
import kotlinx.coroutines.Dispatchers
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The contacts tab's "Sync phone book", with the device's phone book served by a small contacts provider. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class PhoneBookSyncTest {
    /** One device contact, answering the columns the app asks for. */
    class DeviceContacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the URI, projection, selection and sort order and always returns one row with
         * these four columns.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER, Phone.NORMALIZED_NUMBER, Phone.STARRED))
                .apply { addRow(arrayOf<Any?>("Dana Device", "+1 (555) 010-2000", null, 1)) }
        /**
         * The remaining operations do nothing: the provider is read-only.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    private lateinit var pbx: StubServer
    private lateinit var app: AppDriver

    @Before
    fun setUp() {
        // Registered before the app launches, so the app's content resolver reaches this provider.
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        pbx = StubServer.start("pbx.py", "--account", "1001:secret")
        app = AppDriver.launch()
        app.signIn(pbx.port)
        app.click("Contacts")
    }

    @After
    fun tearDown() {
        // The app closes before the PBX it is signed in to.
        app.close()
        pbx.close()
    }

    @Test
    fun grantedSyncImportsTheDeviceContactSealedAtRest() {
        // Granted on the application shadow, so the app's permission check passes without a
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        app.click("Sync phone book")
        // "+1 (555) 010-2000" is expected to appear as "+15550102000".
        app.waitUntil("the synced contact") { app.hasText("Dana Device") && app.hasText("+15550102000") }
        // A second sync of the same phone book adds nothing.
        app.click("Sync phone book")
        // The same phone book synced again imports 0 contacts.
        app.waitUntil("the second sync's message") { app.hasText("Synced & encrypted 0 mobile phonebook contacts.") }

        // single() also proves that the second sync left no duplicate row.
        val atRest = runBlocking(Dispatchers.IO) { app.container.database.contactDao().observeAll().first() }.single()
        assertEquals("D***", atRest.displayName)
        assertTrue(atRest.sipExtensionOrUri == "[AES-256-GCM]" && atRest.department.isEmpty() && atRest.encryptedPayload.isNotBlank())
        val contact = runBlocking { app.container.callLogsRepository.contactsFlow.first() }.single()
        // Synced contacts carry the "Mobile Phonebook" department, and the starred one is in
        // "VIP".
        assertEquals(listOf("Dana Device", "+15550102000", "Mobile Phonebook", "VIP"),
            listOf(contact.displayName, contact.sipExtensionOrUri, contact.department, contact.contactGroup))
        assertTrue(contact.isFavorite)
    }

    @Test
    fun withoutThePermissionTheAppAsksForItAndARefusalOpensTheSettingsDialog() {
        app.click("Sync phone book")
        // Without the grant, the click requests the permission, and Robolectric records that
        // request instead of showing a dialog.
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())

        // Robolectric does not answer the request itself, so the test delivers the denial to the
        // activity directly.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        app.waitUntil("the permission dialog") { app.hasText("Contacts permission needed") }
        // After the denial nothing was imported.
        assertTrue(runBlocking { app.container.callLogsRepository.contactsFlow.first() }.isEmpty())
    }
}
