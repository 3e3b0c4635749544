/*
 * Builds the About page of the settings area as Compose UI: a scrolling column of three cards (app
 * identity, contact and website links, a privacy summary) plus a terms-and-disclaimer dialog.
 * AboutSettingsScreen owns the only state, a saveable flag that decides whether
 * TermsDisclaimerDialog is composed. The outlined button sets the flag, and each dialog callback
 * clears it, so the dialog never tracks its own visibility. The contact row sends a mailto intent,
 * while the website row and the dialog's Website button both pass the same address to
 * launchUpgradeCustomTab.
 */
package com.example.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.components.launchUpgradeCustomTab

/**
 * Stateless terms dialog: it is shown for as long as the caller keeps composing it, and every
 * close path runs onDismiss, so the caller must clear its own flag there. Passing onOpenWebsite
 * adds a second button; leaving it null gives a dialog with only Close.
 */
@Composable
fun TermsDisclaimerDialog(
    onDismiss: () -> Unit,
    onOpenWebsite: (() -> Unit)? = null
) {
    // onDismissRequest and the Close button share onDismiss, so a back press or an outside tap
    // closes the dialog the same way an explicit Close does.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onDismiss,
                modifier = Modifier.testTag("terms_close_button")
            ) {
                Text("Close")
            }
        },
        // The website button is only shown when a handler is supplied
        dismissButton = if (onOpenWebsite != null) {
            {
                TextButton(onClick = onOpenWebsite) {
                    Text("Website")
                }
            }
        } else {
            // A null slot makes AlertDialog lay out the confirm button alone, rather than an empty
            // dismiss area.
            null
        },
        title = {
            Text("Terms of Use & Disclaimer", fontWeight = FontWeight.SemiBold)
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The enclosing column is capped at 360 dp and scrolls, so the five numbered
                // paragraphs scroll inside the dialog instead of pushing the buttons off small
                // screens. Every paragraph uses the same muted colour and small body style.
                Text(
                    "1. Use only networks and SIP accounts you are authorized to use. You are responsible for compliance with local telecom laws and your VoIP provider's terms.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    "2. Do not use PulseSIP for spam, fraud, harassment, or emergency calling unless your provider and any regulations explicitly permit it.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    "3. Optional ACS registration and call-forwarding features depend on your own server and policies. PulseSIP does not create accounts or process payments.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    "4. Call quality, encryption, and security depend on your network, SIP server configuration, and connection between your device and your PBX.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    "5. PulseSIP comes \"as is\" without warranties. Example Labs is not liable for how the app is used or for any loss or damage from misuse.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // The address here is plain, unclickable text. Opening the site from the dialog
                // happens only through the Website button.
                Text(
                    "Full privacy policy and updates: https://softphone.example/pulsesip",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}

/**
 * Settings sub-screen that onBack leaves. Its content is static apart from the terms dialog flag
 * and the click handlers that start other apps.
 */
@Composable
fun AboutSettingsScreen(onBack: () -> Unit) {
    // Read once during composition because the click lambdas below run outside composition, where
    // LocalContext.current cannot be read.
    val context = LocalContext.current
    // rememberSaveable keeps the flag across configuration changes such as rotation. With plain
    // remember, an open terms dialog would close after the screen is recreated.
    var showTermsDialog by rememberSaveable { mutableStateOf(false) }

    // The scaffold receives the title, subtitle and back handler. The column below is its content.
    SettingsSubScreenScaffold("About PulseSIP", "Version 1.1", onBack) {
        // verticalScroll comes before padding, so the 16 dp inset sits inside the scrolling area
        // and moves with the cards instead of clipping them at the edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Identity card: icon, name, tagline, version line, then a short list of what is kept
            // on the device.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainer
                )
            ) {
                // Centred horizontally, so the short centred lines and the divider line up under
                // the icon.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Given a content description so screen readers announce it. The other
                    // decorative icons on this screen pass null.
                    Icon(
                        imageVector = Icons.Default.Apps,
                        contentDescription = "PulseSIP logo",
                        modifier = Modifier.size(64.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Text(
                        text = "PulseSIP",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text(
                        text = "Serverless SIP Softphone for Android",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                    // The version appears here and again in the scaffold subtitle as separate
                    // literals, so a version change means editing both.
                    Text(
                        text = "Version 1.1 · Example Labs",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                    Text(
                        text = "Stays on your device",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                    // The four bullets are one string joined with newlines, so they render as a
                    // single Text. The account limit it mentions is display text only and is not
                    // checked on this screen.
                    Text(
                        text = "• Your own SIP/PBX server\n" +
                            "• Up to 5 SIP accounts per device\n" +
                            "• Call logs and contacts on your phone\n" +
                            "• Serverless call flow (no PulseSIP cloud for calls)",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainer
                )
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        "Contact & Website",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    // The whole row is the tap target. clickable comes before padding, so the 6 dp
                    // vertical padding is part of the ripple and hit area, and the test tag lets
                    // UI tests find the row.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Failures (e.g. no email app installed) are ignored
                                runCatching {
                                    // ACTION_SENDTO with a mailto URI lets only apps that handle
                                    // mailto receive the intent, rather than every share target.
                                    val intent = Intent(
                                        Intent.ACTION_SENDTO,
                                        Uri.parse("mailto:support@softphone.example")
                                    )
                                    // NEW_TASK lets startActivity succeed when the context is not
                                    // an Activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    context.startActivity(intent)
                                }
                            }
                            .padding(vertical = 6.dp)
                            .testTag("about_contact_row"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Icon(
                            Icons.Default.Email,
                            contentDescription = "Developer email",
                            tint = MaterialTheme.colorScheme.primary
                        )
                        // weight(1f) takes the width left over after both icons, which pushes the
                        // OpenInNew icon to the row's end and lets long text wrap instead of
                        // shoving that icon out.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "Developer Contact",
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                "support@softphone.example",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Purely visual hint that the row leaves the app, so it has no content
                        // description.
                        Icon(
                            Icons.AutoMirrored.Filled.OpenInNew,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                    // At 25 % alpha the outline colour gives a faint separator between the two
                    // link rows.
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Same address as the dialog's Website button. Unlike the contact
                                // row, this call is not wrapped in runCatching here.
                                launchUpgradeCustomTab(context, "https://softphone.example/pulsesip")
                            }
                            .padding(vertical = 6.dp)
                            .testTag("about_website_row"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Icon(
                            Icons.Default.Language,
                            contentDescription = "Website",
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "Website",
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                "https://softphone.example/pulsesip",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Icon(
                            Icons.AutoMirrored.Filled.OpenInNew,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainer
                )
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Decorative next to the heading text, so it has no content description.
                        Icon(
                            Icons.Default.Shield,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            "Privacy & Terms of Use",
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleSmall
                        )
                    }
                    Text(
                        "PulseSIP is serverless for your calls, SIP credentials, call logs, and directory. Everything stays on your device and your own PBX/API servers.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Only flips the flag. The dialog appears on the next recomposition through
                    // the check at the bottom of this function.
                    OutlinedButton(
                        onClick = { showTermsDialog = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("about_view_terms_button")
                    ) {
                        Text("View terms & disclaimer")
                    }
                }
            }

            // Adds 8 dp after the last card, on top of the column's 16 dp padding, so the final
            // button is not flush with the bottom when fully scrolled.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }

    // Composed outside the scaffold content. AlertDialog draws in its own window, so its place in
    // this function does not affect where it shows up.
    if (showTermsDialog) {
        // Both callbacks clear the flag, so the dialog leaves composition after either button. The
        // Website callback clears it before launching, so the dialog is gone when the user returns
        // from the browser.
        TermsDisclaimerDialog(
            onDismiss = { showTermsDialog = false },
            onOpenWebsite = {
                showTermsDialog = false
                launchUpgradeCustomTab(context, "https://softphone.example/pulsesip")
            }
        )
    }
}
