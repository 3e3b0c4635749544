package com.example.ui

import com.example.data.local.ContactEntity
import com.example.data.repository.ContactsImportHelper
import kotlinx.coroutines.CoroutineScope

/**
 * Parses CSV content into contacts, using the given default group.
 */
internal class ImportedContactsParser(private val csvContent: String, private val defaultGroup: String) { operator fun invoke(scope: CoroutineScope): List<ContactEntity> = ContactsImportHelper.parseCsvContacts(csvContent, defaultGroup) }
