/*
 * Shows eleven fixed speed dial slots, matches each one against the contacts' speedDialDigit, and
 * offers a picker dialog for assigning a contact to a slot. Tapping a filled slot calls its
 * contact. Tapping an empty slot, or the edit button, stores that slot's digit in local state, and
 * that state opens the picker. Picking a contact passes the contact and digit to onAssignSpeedDial
 * and closes the dialog, while delete passes only the digit to onClearSpeedDial. The screen stores
 * no contacts itself, so slots and picker redraw from whatever list the caller passes next.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.ContactEntity
import com.example.ui.components.GlassCard
import com.example.ui.theme.hangupRed as AppError
import com.example.ui.theme.emeraldPrimary as AppPrimary
import com.example.ui.theme.forestSecondary as AppSecondary
import com.example.ui.theme.mintCardElevated as AppSurfaceHighlight
import com.example.ui.theme.forestInk as AppTextMain
import com.example.ui.theme.mutedForest as AppTextSecondary

/**
 * Order here is the on-screen slot order, and each entry is compared as a string against
 * speedDialDigit.
 */
private val SPEED_DIAL_SLOTS = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#")

@Composable
fun SpeedDialScreen(
    contacts: List<ContactEntity>,
    onAssignSpeedDial: (ContactEntity, String) -> Unit,
    onClearSpeedDial: (String) -> Unit,
    onCallContact: (ContactEntity) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null means the picker is closed, and a non-null digit both opens it and names the slot being
    // assigned; remember keeps it across recompositions but not across a configuration change.
    var pickingDigit by remember { mutableStateOf<String?>(null) }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The heading is a list item so it scrolls together with the slots.
        item {
            Text(
                text = "Speed Dial Keys",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = AppPrimary
            )
        }

        // The row count comes from the slot list, not from contacts, so an empty contact list
        // still yields eleven rows, all shown as empty.
        items(
            count = SPEED_DIAL_SLOTS.size
        ) { index ->
            val digit = SPEED_DIAL_SLOTS[index]
            // find returns the first match in list order, so if two contacts hold the same digit
            // only the earlier one appears here; no match gives null and the empty styling below.
            val assignedContact = contacts.find { it.speedDialDigit == digit }

            // Every color, border and action choice in this card branches on assignedContact, so a
            // filled slot gets the tinted background and the gradient border, and an empty slot
            // gets a faint background and no border.
            GlassCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The card tap means different things by state: a filled slot dials
                        // straight away, and an empty slot opens the picker for this digit.
                        if (assignedContact != null) {
                            onCallContact(assignedContact)
                        } else {
                            pickingDigit = digit
                        }
                    },
                shape = RoundedCornerShape(16.dp),
                containerColor = if (assignedContact != null) AppPrimary.copy(alpha = 0.1f) else AppSurfaceHighlight.copy(alpha = 0.4f),
                borderBrush = if (assignedContact != null) Brush.horizontalGradient(listOf(AppPrimary, AppSecondary)) else null
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Digit pill
                    Surface(
                        shape = CircleShape,
                        color = if (assignedContact != null) AppSecondary else AppSurfaceHighlight,
                        modifier = Modifier.size(40.dp)
                    ) {
                        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                            Text(
                                text = digit,
                                fontWeight = FontWeight.Black,
                                color = if (assignedContact != null) Color.White else AppTextMain,
                                fontSize = 18.sp
                            )
                        }
                    }

                    // Contact details or empty status
                    Column(modifier = Modifier.weight(1f)) {
                        if (assignedContact != null) {
                            Text(
                                text = assignedContact.displayName,
                                fontWeight = FontWeight.Bold,
                                color = AppTextMain
                            )
                            Text(
                                text = assignedContact.sipExtensionOrUri,
                                style = MaterialTheme.typography.bodySmall,
                                fontFamily = FontFamily.Monospace,
                                color = AppTextSecondary
                            )
                        } else {
                            Text(
                                text = "Empty (Tap to assign)",
                                style = MaterialTheme.typography.bodyMedium,
                                color = AppTextSecondary
                            )
                        }
                    }

                    // Actions
                    if (assignedContact != null) {
                        Row {
                            // Edit opens the same picker as an empty slot, so picking a contact
                            // here goes through onAssignSpeedDial for a digit that is already
                            // taken.
                            IconButton(onClick = { pickingDigit = digit }, modifier = Modifier.size(32.dp)) {
                                Icon(Icons.Default.Edit, null, modifier = Modifier.size(16.dp), tint = AppTextSecondary)
                            }
                            // Only the digit is passed on, so the caller decides which contacts
                            // lose this key.
                            IconButton(onClick = { onClearSpeedDial(digit) }, modifier = Modifier.size(32.dp)) {
                                Icon(Icons.Default.Delete, null, modifier = Modifier.size(16.dp), tint = AppError)
                            }
                        }
                    } else {
                        // The Add icon has no click handler; the tap lands on the card's clickable
                        // modifier.
                        Icon(Icons.Default.Add, null, tint = AppTextSecondary, modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
    }

    // Assignment selection modal
    pickingDigit?.let { digit ->
        val sortedContacts = remember(contacts) {
            // compareByDescending on a Boolean puts true first, so favorites lead, then names sort
            // case-insensitively; for example, non-favorites "bob" and "Amy" come out as Amy, bob.
            // The sort reruns only when the contacts list instance changes.
            contacts.sortedWith(compareByDescending<ContactEntity> { it.isFavorite }.thenBy { it.displayName.lowercase() })
        }
        // There is no confirm button because tapping a row is the confirmation; Cancel and an
        // outside tap both just reset pickingDigit to null.
        AlertDialog(
            onDismissRequest = { pickingDigit = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { pickingDigit = null }) { Text("Cancel") } },
            title = { Text("Assign Key '$digit' Speed Dial") },
            text = {
                if (sortedContacts.isEmpty()) {
                    // With no contacts there is nothing to pick, so only this hint and Cancel
                    // appear.
                    Text("Add contacts in Directory first before assigning Speed Dial.")
                } else {
                    // The fixed height gives the inner list bounded space inside the dialog's text
                    // slot.
                    LazyColumn(modifier = Modifier.height(280.dp)) {
                        // Rows are keyed by contact id, and lazy lists reject duplicate keys, so
                        // ids must be unique in this list.
                        items(count = sortedContacts.size, key = { index -> sortedContacts[index].id }) { index ->
                            val contact = sortedContacts[index]
                            ListItem(
                                headlineContent = { Text(contact.displayName, fontWeight = FontWeight.Bold) },
                                supportingContent = { Text(contact.sipExtensionOrUri, color = AppTextSecondary) },
                                trailingContent = {
                                    if (contact.speedDialDigit.isNotBlank() && contact.speedDialDigit != digit) {
                                        // A blank digit means no key is assigned, and a contact
                                        // already on this same slot shows no label; for slot "5",
                                        // a contact on "#" shows "Used: ##" because of the literal
                                        // # prefix.
                                        Text("Used: #${contact.speedDialDigit}", color = AppError, style = MaterialTheme.typography.labelSmall)
                                    }
                                },
                                modifier = Modifier
                                    .clickable {
                                        // The assignment goes out before the state reset, and
                                        // clearing pickingDigit removes the whole dialog on the
                                        // next recomposition.
                                        onAssignSpeedDial(contact, digit)
                                        pickingDigit = null
                                    }
                            )
                        }
                    }
                }
            }
        )
    }
}
