/*
 * Exercises the repositories on the process-wide Room database with FakeAndroidKeyStore installed,
 * clearing every table first because the database outlives each test. The first test checks that
 * contacts are stored masked, with their real fields sealed into an encrypted payload, and read
 * back decrypted through contactsFlow. It also checks that a CSV import drops a case-only
 * duplicate and that a speed-dial digit moves between contacts. The second test records two calls
 * and attaches a recording file to one. It then runs the filter, CSV and JSON export, share and
 * delete paths against them.
 */
package com.example.data.repository

import android.content.Intent
import android.net.Uri
import com.example.data.local.CallRecordingEntity
import com.example.data.local.ContactEntity
import com.example.data.local.PulseSipDatabase
import com.example.domain.model.CallDirection
import com.example.domain.model.CallStatus
import com.example.security.ContactCryptoVault
import com.example.testing.FakeAndroidKeyStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Contacts, call logs and recordings through the repositories as AppContainer builds them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CallLogsRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so it is first opened in setUp, after the key store is installed.
     */
    private val database by lazy { PulseSipDatabase.getInstance(app) }
    /**
     * Lazy, so ContactCryptoVault is built in the test body, after setUp has installed the key
     * store.
     */
    private val callLogsRepository by lazy {
        CallLogsRepository(callLogDao = database.callLogDao(), contactDao = database.contactDao(), contactCryptoVault = ContactCryptoVault())
    }

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        // The database is a process-wide singleton that outlives each test's application.
        runBlocking(Dispatchers.IO) { database.clearAllTables() }
    }

    @Test
    fun contactsAreSealedAtRestImportedFromCsvAndTakeSpeedDial() = runBlocking {
        // The padded name is expected back as "Alice", so names are trimmed on save.
        callLogsRepository.upsertContact(ContactEntity(displayName = " Alice ", sipExtensionOrUri = "sip:1001@pbx.test", department = "Sales"))
        // Bob appears twice, differing only in case, so the import counts 2 (Bob and Carol).
        // Carol's group is empty.
        val csv = "name,number,group\nBob,1002,VIP\nbob,1002,VIP\nCarol,1003,\n"
        assertEquals(2, callLogsRepository.upsertContactsBulk(ContactsImportHelper.parseCsvContacts(csv)))

        // Reads the DAO directly, bypassing decryption, to see the row as stored.
        val atRest = database.contactDao().observeAll().first()
        // Only the first letter followed by *** is kept in clear; sorting keeps the check
        // independent of the DAO's order.
        assertEquals(listOf("A***", "B***", "C***"), atRest.map { it.displayName }.sorted())
        // The number becomes a fixed marker and the department is blanked; the real values live
        // only in encryptedPayload.
        assertTrue(atRest.all { it.sipExtensionOrUri == "[AES-256-GCM]" && it.department.isEmpty() && it.encryptedPayload.isNotBlank() })

        val contacts = callLogsRepository.contactsFlow.first()
        // The test expects this order from contactsFlow; the indexes below rely on it, so
        // contacts[0] is Bob and contacts[2] is Carol.
        assertEquals(listOf("Bob" to "1002", "Alice" to "sip:1001@pbx.test", "Carol" to "1003"), contacts.map { it.displayName to it.sipExtensionOrUri })
        // Carol's empty CSV group and Alice, saved with none, both read back as "Personal".
        assertEquals(listOf("VIP", "Personal", "Personal"), contacts.map { it.contactGroup })
        assertEquals("Sales", contacts[1].department)

        // Assigning a digit that another contact holds moves it; clearing frees it.
        callLogsRepository.assignSpeedDial(contacts[0].id, "2")
        callLogsRepository.assignSpeedDial(contacts[2].id, "2")
        val dials = callLogsRepository.contactsFlow.first().associate { it.displayName to it.speedDialDigit }
        // Bob took "2" first and then lost it when Carol took it, so only Carol keeps the digit.
        assertEquals(mapOf("Bob" to "", "Alice" to "", "Carol" to "2"), dials)
        // A speed dial leaves the favourite flag as it was.
        assertEquals(listOf("Bob"), callLogsRepository.contactsFlow.first().filter { it.isFavorite }.map { it.displayName })
        // Clearing is keyed by the digit, not by a contact id.
        callLogsRepository.clearSpeedDial("2")
        assertTrue(callLogsRepository.contactsFlow.first().all { it.speedDialDigit.isEmpty() })
    }

    @Test
    fun callLogsRecordFilterAndExportWithRecordingsSavedAndDeleted() = runBlocking {
        val now = System.currentTimeMillis()
        // Outbound, completed one minute ago, lasting 42 s; its jitter of 3.25 is expected to
        // print as 3.3 in the CSV.
        callLogsRepository.recordLocalCall("c1", "sip:1001@pbx.test", "Alice", CallDirection.OUTBOUND, CallStatus.COMPLETED,
            now - 60_000, 42, "PCMU", "pbx.test", avgJitterMs = 3.25f)
        // 10 × 24 × 3600 × 1000 = 864,000,000 ms ago, outside SEVEN_DAYS. The display name is
        // empty, and the PAI name carries quotes and a comma to test escaping.
        callLogsRepository.recordLocalCall("c2", "sip:1002@pbx.test", "", CallDirection.MISSED, CallStatus.MISSED,
            now - 10L * 24 * 3600 * 1000, 0, "PCMA", "pbx.test", paiCnam = "Bob \"B\", Jr.")
        val logs = callLogsRepository.callLogsFlow.first()
        assertEquals(setOf("c1", "c2"), logs.map { it.id }.toSet())
        // With an empty display name, the stored name falls back to the remote URI.
        assertEquals("sip:1002@pbx.test", logs.first { it.id == "c2" }.remoteDisplayName)

        val recordings = CallRecordingsRepository(dao = database.callRecordingDao())
        // A 44-byte file under filesDir/recordings; deleting the recording later must remove it
        // from disk.
        val audio = File(app.filesDir, "recordings/c1.wav").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(44)) }
        val recordingId = recordings.saveRecording(CallRecordingEntity(callId = "c1", remoteName = "Alice", remoteNumber = "1001",
            startedAtEpochMs = now, durationSeconds = 42, filePath = audio.path, fileSizeBytes = 44))
        // Grouped by callId, so filterLogs can tell which logs have a recording (RECORDED matches
        // only c1).
        val byLog = recordings.recordingsFlow.first().groupBy { it.callId }

        // now is passed in so date ranges are measured from the same instant the calls were
        // recorded against.
        fun filter(f: CallLogFilter, range: CallDateRangeFilter = CallDateRangeFilter.ANY, query: String = "") =
            CallLogExportHelper.filterLogs(logs, byLog, f, range, query, now).map { it.id }
        assertEquals(listOf("c1"), filter(CallLogFilter.ANSWERED))
        assertEquals(listOf("c1"), filter(CallLogFilter.RECORDED))
        assertEquals(listOf("c2"), filter(CallLogFilter.MISSED))
        assertEquals(listOf("c1"), filter(CallLogFilter.ALL, CallDateRangeFilter.SEVEN_DAYS))
        // The query has spaces around it and is lower case, yet it matches c2's PAI name "Jr.", so
        // it is trimmed and compared ignoring case.
        assertEquals(listOf("c2"), filter(CallLogFilter.ALL, query = " jr. "))

        val csv = CallLogExportHelper.formatCsv(logs.sortedBy { it.id }).lines()
        assertTrue(csv[0].startsWith("id,caller_name,remote_uri,"))
        assertTrue(csv[1].startsWith("c1,Alice,sip:1001@pbx.test,OUTBOUND,COMPLETED,") && csv[1].endsWith(",42,PCMU,pbx.test,0,3.3"))
        // The field containing a comma is wrapped in quotes, and its inner quotes are doubled, as
        // RFC 4180 does.
        assertTrue(csv[2].startsWith("c2,\"Bob \"\"B\"\", Jr.\",sip:1002@pbx.test,MISSED,MISSED,"))
        // The JSON array is taken to keep the order of logs, so the index found in logs locates
        // c2.
        val json = JSONArray(CallLogExportHelper.formatJson(logs)).getJSONObject(logs.indexOfFirst { it.id == "c2" })
        assertEquals("Bob \"B\", Jr.", json.getString("callerName"))
        assertEquals(now - 10L * 24 * 3600 * 1000, json.getLong("startedAtEpochMs"))

        // Sharing writes the export under cache/exports and offers it through the FileProvider.
        CallLogExportHelper.shareExportedLogs(app, logs, CallLogExportFormat.JSON).getOrThrow()
        // The started activity is a chooser; the actual SEND intent rides in its EXTRA_INTENT.
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/json", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.example.fileprovider", uri.authority)
        // Exactly one file is expected under cache/exports after one share.
        assertEquals(1, File(app.cacheDir, "exports").listFiles()!!.size)

        callLogsRepository.deleteCallLog("c2")
        // deleteRecording takes the entity; the check below shows that it also deletes the audio
        // file.
        recordings.deleteRecording(recordings.recordingsFlow.first().single { it.id == recordingId })
        assertEquals(listOf("c1"), callLogsRepository.callLogsFlow.first().map { it.id })
        assertTrue(recordings.recordingsFlow.first().isEmpty())
        assertFalse(audio.exists())
    }
}
