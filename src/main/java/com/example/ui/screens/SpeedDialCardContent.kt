/*
 * Draws one speed-dial slot as a row: a circle showing the slot's digit, a text block for the
 * linked contact or a placeholder, and action buttons at the end. Every color, label and button
 * choice depends on whether `assigned` is null. The buttons change no data here: call and clear go
 * to the caller's callbacks, while add writes this slot's digit into the shared `pickingDigit`
 * state for whatever observes it. `Content` is an extension on ColumnScope, so it can only be
 * called from inside a Column-like scope.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.local.ContactEntity

/**
 * Holds one slot's inputs; `digit` is both the label shown in the circle and the key sent to
 * `onClearSpeedDial` and written into `pickingDigit`.
 */
class SpeedDialCardContent (
    private val assigned: ContactEntity?,
    private val onCallContact: (ContactEntity) -> Unit,
    private val onClearSpeedDial: (String) -> Unit,
    private val digit: String,
    private val pickingDigit: MutableState<String?>
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Avatar circle
            Surface(
                modifier = Modifier.size(44.dp),
                shape = CircleShape,
                color = if (assigned != null) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.surface
                }
            ) {
                // Assigned slots pair a primary fill with onPrimary text, and empty slots pair
                // surface with onSurface, so the digit keeps the theme's intended contrast in both
                // states.
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = digit,
                        fontWeight = FontWeight.Bold,
                        color = if (assigned != null) {
                            MaterialTheme.colorScheme.onPrimary
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }

            // The info column after this spacer takes weight 1f, so it fills the leftover width
            // and pushes the buttons to the row's end.
            Spacer(modifier = Modifier.width(14.dp))

            // Info block
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // `assigned` is a private val, so this null check smart-casts it to non-null for
                // the whole branch.
                if (assigned != null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = assigned.displayName,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // The star is decorative; a null contentDescription makes accessibility
                        // services skip it.
                        Icon(
                            imageVector = Icons.Filled.Star,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                    // Joins the extension or URI and the group with a middle dot, so a contact
                    // with extension 201 in group Sales shows "201 · Sales".
                    Text(
                        text = "${assigned.sipExtensionOrUri} · ${assigned.contactGroup}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    Text(
                        text = "Unassigned",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        text = "Tap + to link a Favorite contact",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Action buttons
            if (assigned != null) {
                // The lambda captures the smart-cast `assigned`, so the callback receives the
                // whole entity, not just a number.
                FilledTonalIconButton(onClick = { onCallContact(assigned) }) {
                    Icon(
                        imageVector = Icons.Filled.Call,
                        contentDescription = "Call speed dial $digit"
                    )
                }
                // Only the digit is passed back, and the displayed contact stays the same until
                // the caller recomposes this slot with a new `assigned`.
                IconButton(onClick = { onClearSpeedDial(digit) }) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "Clear speed dial $digit"
                    )
                }
            } else {
                // This is the only state write in the class; setting the shared value to this
                // digit notifies every composable reading `pickingDigit`.
                FilledTonalIconButton(onClick = { pickingDigit.value = digit }) {
                    Icon(
                        imageVector = Icons.Filled.Add,
                        contentDescription = "Assign speed dial $digit"
                    )
                }
            }
        }
    }
}
