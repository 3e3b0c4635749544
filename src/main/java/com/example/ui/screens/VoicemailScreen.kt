/*
 * Shows a scrollable settings sub-screen where the user edits a voicemail dial code, holding the
 * draft locally until Save hands it to onSave. The caller owns the stored code and navigation, so
 * the screen only reports the edited text and back presses.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The draft is neither validated nor trimmed, so an empty or blank field reaches onSave exactly as
 * typed.
 */
@Composable
fun VoicemailAccessSettingsScreen(
    accessCode: String,
    onSave: (String) -> Unit,
    onBack: () -> Unit
) {
    // Re-seeded whenever the stored access code changes
    var code by rememberSaveable(accessCode) { mutableStateOf(accessCode) }

    SettingsSubScreenScaffold(
        title = "Voicemail Access",
        subtitle = "PBX-provided dial code",
        onBack = onBack
    ) {
        // Padding is applied after verticalScroll, so it sits inside the scrolled content and
        // scrolls with it rather than staying fixed at the edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Enter your PBX voicemail code (e.g. *97 or *98{extension}).",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            // Each keystroke replaces the draft; nothing reaches the caller until Save is pressed.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Voicemail Code", fontWeight = FontWeight.Bold) },
                placeholder = { Text("*97") }
            )
            // Every tap sends the current draft, so repeated taps call onSave repeatedly with the
            // same value.
            Button(
                onClick = { onSave(code) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Save") }
            // With the 14dp spacedBy gap, this leaves 18dp below the button before the 12dp bottom
            // padding.
            Spacer(Modifier.height(4.dp))
        }
    }
}
