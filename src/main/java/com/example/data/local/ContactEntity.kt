/*
 * Row shape of the contacts table: id 0 means not yet saved so the insert assigns one, and empty
 * strings mean no department, speed dial or payload.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val displayName: String,
    val sipExtensionOrUri: String,
    val department: String = "",
    val isFavorite: Boolean = false,
    val updatedAtEpochMs: Long = System.currentTimeMillis(),
    val contactGroup: String = "Personal",
    val speedDialDigit: String = "",
    val encryptedPayload: String = ""
)
