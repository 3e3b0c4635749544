/*
 * Room data access for the contacts table: upsert one or many rows, watch all rows by name, count
 * them, delete by id, and move a speed-dial digit between contacts with two updates.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(contact: ContactEntity)

    /**
     * Any contact whose key is already stored is overwritten by the new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(contacts: List<ContactEntity>)

    /**
     * NOCASE orders names without regard to letter case.
     */
    @Query("SELECT * FROM contacts ORDER BY displayName COLLATE NOCASE ASC")
    fun observeAll(): Flow<List<ContactEntity>>

    @Query("SELECT COUNT(*) FROM contacts")
    suspend fun count(): Int

    @Query("DELETE FROM contacts WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Blanks the digit on each contact holding it, using the same empty value that assignSpeedDial
     * treats as no speed dial.
     */
    @Query("UPDATE contacts SET speedDialDigit = '' WHERE speedDialDigit = :digit")
    suspend fun clearSpeedDialDigit(digit: String)

    /**
     * Call clearSpeedDialDigit first so only this contact holds the digit; an empty digit removes
     * its speed dial.
     */
    @Query("UPDATE contacts SET speedDialDigit = :digit WHERE id = :contactId")
    suspend fun assignSpeedDial(contactId: Long, digit: String)
}
