/*
 * Normalizes contact form input into a ContactEntity, upserts it through callLogsRepo, then
 * notifies the quick-dial widget and emits a snackbar confirmation, in that order.
 */
package com.example.ui

import com.example.data.local.ContactEntity
import com.example.widget.QuickDialWidgetProvider

suspend fun PulseSipViewModel.saveContactEntry(
    name: String,
    sipUriOrExtension: String,
    department: String,
    isFavorite: Boolean,
    contactGroup: String,
    speedDialDigit: String,
    existingId: Long
) {
    // A blank or whitespace-only group, such as "  ", falls back to "Personal".
    val group = contactGroup.trim().ifBlank { "Personal" }
    val digit = speedDialDigit.trim()
    val entity = ContactEntity(
        id = existingId,
        displayName = name.trim(),
        sipExtensionOrUri = sipUriOrExtension.trim(),
        department = department.trim(),
        // A contact with a speed-dial digit is always treated as a favorite
        isFavorite = isFavorite || digit.isNotBlank(),
        contactGroup = group,
        speedDialDigit = digit
    )
    callLogsRepo.upsertContact(entity)
    // The widget is notified only after the upsert call has returned.
    QuickDialWidgetProvider.notifyDataChanged(getApplication())
    _snackbarEvents.tryEmit("Encrypted & saved $name to PBX directory ($group).")
}
