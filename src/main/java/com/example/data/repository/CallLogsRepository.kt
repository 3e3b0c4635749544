/*
 * Stores call history and contacts through two DAOs. Contacts go through the crypto vault both
 * ways: protectForStorage before every write and revealFromStorage on every emission of
 * contactsFlow. Call logs are stored and observed as given, with their enums kept by constant
 * name. Every write except the two deletes runs on Dispatchers.IO.
 */
package com.example.data.repository

import com.example.data.local.CallLogDao
import com.example.data.local.CallLogEntity
import com.example.data.local.ContactDao
import com.example.data.local.ContactEntity
import com.example.domain.model.CallDirection
import com.example.domain.model.CallStatus
import com.example.security.ContactCryptoVault
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class CallLogsRepository(
    private val callLogDao: CallLogDao,
    private val contactDao: ContactDao,
    private val contactCryptoVault: ContactCryptoVault = ContactCryptoVault(),
) {
    val callLogsFlow: Flow<List<CallLogEntity>> = callLogDao.observeAll()
    /**
     * Sorting runs after reveal, so it uses the revealed names: favorites first, then by lowercase
     * display name, so "alice" and "Bob" sort a, b.
     */
    val contactsFlow: Flow<List<ContactEntity>> = contactDao.observeAll().map { raw ->
        raw
            .map(contactCryptoVault::revealFromStorage)
            .sortedWith(
                compareByDescending<ContactEntity> { it.isFavorite }
                    .thenBy { it.displayName.lowercase() },
            )
    }

    suspend fun recordLocalCall(
        callId: String,
        remoteUri: String,
        remoteDisplayName: String,
        direction: CallDirection,
        status: CallStatus,
        startedAtEpochMs: Long,
        durationSeconds: Int,
        codec: String,
        sipDomain: String,
        paiCnam: String = "",
        paiHeaderRaw: String = "",
        avgLatencyMs: Int = 0,
        avgJitterMs: Float = 0f,
    ) = withContext(Dispatchers.IO) {
        // A blank callId gets a fresh UUID, so the upsert always adds a new row instead of
        // overwriting one.
        val id = callId.ifBlank { UUID.randomUUID().toString() }
        // With a blank name, the URI is stored as the display name, e.g. "sip:100@host".
        val displayName = remoteDisplayName.ifBlank { remoteUri }
        val entity = CallLogEntity(
            id = id,
            remoteUri = remoteUri,
            remoteDisplayName = displayName,
            direction = direction.name,
            status = status.name,
            startedAtEpochMs = startedAtEpochMs,
            durationSeconds = durationSeconds,
            codec = codec,
            sipDomain = sipDomain,
            paiCnam = paiCnam,
            paiHeaderRaw = paiHeaderRaw,
            avgLatencyMs = avgLatencyMs,
            avgJitterMs = avgJitterMs,
        )
        callLogDao.upsert(entity)
    }

    suspend fun deleteCallLog(id: String) = callLogDao.deleteById(id)

    suspend fun upsertContact(contact: ContactEntity) = withContext(Dispatchers.IO) {
        contactDao.upsert(contactCryptoVault.protectForStorage(contact))
    }

    suspend fun upsertContactsBulk(contacts: List<ContactEntity>) = withContext(Dispatchers.IO) {
        // An empty list returns 0 without touching the DAO; otherwise the count passed in is
        // returned.
        if (contacts.isEmpty()) return@withContext 0
        val protected = contacts.map(contactCryptoVault::protectForStorage)
        contactDao.upsertAll(protected)
        protected.size
    }

    suspend fun assignSpeedDial(contactId: Long, digit: String) = withContext(Dispatchers.IO) {
        // Taking the digit from any other holder first keeps each non-blank digit on one contact
        // at most; a blank digit skips this and goes straight to assignSpeedDial.
        if (digit.isNotBlank()) {
            contactDao.clearSpeedDialDigit(digit)
        }
        contactDao.assignSpeedDial(contactId, digit)
    }

    suspend fun clearSpeedDial(digit: String) = withContext(Dispatchers.IO) {
        contactDao.clearSpeedDialDigit(digit)
    }

    suspend fun deleteContact(id: Long) = contactDao.deleteById(id)
}
