/*
 * Shows a scrollable status screen for the app's system permissions and background battery access,
 * and offers a way to fix each missing one. One snapshot from evaluatePermissionsHealth is kept in
 * Compose state and read again on window focus, on ON_RESUME, after each permission request and on
 * the refresh button. A summary card counts the granted flags and can request all missing runtime
 * permissions at once. Eight gate cards, each drawn by HealthGateCard, either request one
 * permission through the same shared launcher or open a system settings page. The openX helpers
 * start settings intents and fall back to the app's details page when the intent cannot start or
 * the OS is too old for it.
 */
package com.example.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.BluetoothAudio
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.DoNotDisturbOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.service.BatterySurvivalPosture
import com.example.service.evaluatePermissionsHealth
import com.example.ui.theme.LocalPulseColors
import kotlinx.coroutines.delay

@Composable
fun PermissionsHealthScreen(
    onShowMessage: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Every evaluatePermissionsHealth call below gets this context, and so do the intent helpers
    // the cards use.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    val pulseColors = LocalPulseColors.current

    // remember runs evaluatePermissionsHealth only on first composition. After that the snapshot
    // changes only through the assignments below. Each assignment is a state write, so it
    // recomposes the screen with the new flags.
    var snapshot by remember { mutableStateOf(evaluatePermissionsHealth(context)) }

    // Re-evaluate when the window gains focus, and once more after a short delay.
    LaunchedEffect(windowFocused) {
        // The effect is keyed on windowFocused, so it restarts on every focus change. If focus is
        // lost within the 350 ms, the coroutine is cancelled and the second read never happens. A
        // focus loss itself triggers no read.
        if (windowFocused) {
            snapshot = evaluatePermissionsHealth(context)
            delay(350)
            snapshot = evaluatePermissionsHealth(context)
        }
    }

    // The observer catches returns to the screen, for example from a settings page, that do not
    // also bring a focus change.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                snapshot = evaluatePermissionsHealth(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // This is the last expression of the DisposableEffect block, so its result serves as the
        // effect's dispose result. It runs when lifecycleOwner changes or the screen leaves
        // composition.
        LifecycleObserverOnDispose(lifecycleOwner, observer)
    }

    // State is read again from the system, so each grant request ends up at the same snapshot a
    // manual refresh would give.
    val runtimePermissionsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        snapshot = evaluatePermissionsHealth(context)
        // Only a refusal of a requested permission counts. It covers a request the system answers
        // without showing a prompt, which leaves the list unchanged.
        if (results.containsValue(false)) {
            // The message only suggests App Info and opens nothing. The user still has to press a
            // card's secondary button.
            onShowMessage("Some permissions are denied. Open App Info if the system prompt did not appear.")
        }
    }

    // Everything below runs inside the scaffold's content lambda, so it recomposes from the same
    // snapshot state.
    SettingsSubScreenScaffold(
        title = "Permissions",
        subtitle = "System access & battery status",
        onBack = onBack,
    ) {
        // The eight flags match the eight gate cards below. Background battery counts through
        // backgroundUsageAllowed, not through batteryPosture. For example, with five flags true
        // the text reads "5 / N Ready", where N is snapshot.totalCount.
        val readyCount = listOf(
            snapshot.recordAudioGranted,
            snapshot.postNotificationsGranted,
            snapshot.bluetoothConnectGranted,
            snapshot.fullScreenIntentGranted,
            snapshot.backgroundUsageAllowed,
            snapshot.dndPolicyGranted,
            snapshot.contactsGranted,
            snapshot.cameraGranted,
        ).count { it }

        // readyCount can be at most eight. allReady therefore needs totalCount to equal the number
        // of true flags here. A gate added to the snapshot's total also needs its flag added to
        // the list above. allReady drives the card colour, the icon tint and the subtitle.
        val allReady = readyCount == snapshot.totalCount

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("permissions_health_summary_card"),
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(
                    containerColor = if (allReady) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceContainer
                    },
                ),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Row(
                            modifier = Modifier.weight(1f),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Icon(
                                imageVector = Icons.Filled.VerifiedUser,
                                contentDescription = "Permissions status",
                                modifier = Modifier.size(26.dp),
                                tint = if (allReady) pulseColors.registered else MaterialTheme.colorScheme.primary,
                            )
                            Column {
                                Text(
                                    text = "$readyCount / ${snapshot.totalCount} Ready",
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    text = if (allReady) "All required permissions granted" else "Grant pending items below",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // The manual refresh does the same single read as the other triggers, with
                        // no delay.
                        IconButton(
                            modifier = Modifier.testTag("refresh_permissions_health_button"),
                            onClick = {
                                snapshot = evaluatePermissionsHealth(context)
                            },
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Refresh,
                                contentDescription = null,
                            )
                        }
                    }

                    // The lambda form lets the indicator read the ratio when it draws. For
                    // example, 5 ready of 8 total gives 0.625 of the bar filled.
                    LinearProgressIndicator(
                        progress = {
                            readyCount.toFloat() / snapshot.totalCount.toFloat()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(8.dp),
                    )

                    // The button appears only while the snapshot lists missing runtime
                    // permissions. Its count comes from that list, not from readyCount, which also
                    // includes settings-only gates.
                    if (snapshot.missingRuntimePermissions.isNotEmpty()) {
                        // All missing permissions go out in one launch. The single callback above
                        // then reads the snapshot once and shows the message if any of them was
                        // refused.
                        Button(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .testTag("grant_missing_runtime_permissions_button"),
                            onClick = {
                                runtimePermissionsLauncher.launch(snapshot.missingRuntimePermissions.toTypedArray())
                            },
                        ) {
                            Text("Grant Runtime Permissions (${snapshot.missingRuntimePermissions.size})")
                        }
                    }
                }
            }

            // Every single-permission card uses the same launcher. A refusal here shows the same
            // message as a bulk request.
            HealthGateCard(
                icon = Icons.Filled.Mic,
                title = "Microphone",
                description = "Voice capture during active calls.",
                statusLabel = if (snapshot.recordAudioGranted) "Granted" else "Missing",
                isOptimal = snapshot.recordAudioGranted,
                actionLabel = "Grant",
                onActionClick = {
                    requestSinglePermission(
                        runtimePermissionsLauncher = runtimePermissionsLauncher,
                        permission = Manifest.permission.RECORD_AUDIO,
                    )
                },
                secondaryActionLabel = "App Info",
                onSecondaryClick = OpenAppDetailsAction(context),
                tag = "health_gate_mic",
            )

            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older
            // versions the button is labelled "Auto" and opens App Info instead of starting a
            // request.
            HealthGateCard(
                icon = Icons.Filled.NotificationsActive,
                title = "Notifications",
                description = "Incoming call alerts and background service status.",
                statusLabel = if (snapshot.postNotificationsGranted) "Granted" else "Missing",
                isOptimal = snapshot.postNotificationsGranted,
                actionLabel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) "Grant" else "Auto",
                onActionClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Only this branch sends the request, so an older OS never receives a
                        // POST_NOTIFICATIONS request.
                        requestSinglePermission(
                            runtimePermissionsLauncher = runtimePermissionsLauncher,
                            permission = Manifest.permission.POST_NOTIFICATIONS,
                        )
                    } else {
                        openAppDetails(context)
                    }
                },
                secondaryActionLabel = "App Info",
                onSecondaryClick = OpenAppDetailsAction(context),
                tag = "health_gate_notifications",
            )

            // BLUETOOTH_CONNECT became a runtime permission in API 31 (S). Below that the card
            // behaves like the notifications card: "Auto" opens App Info.
            HealthGateCard(
                icon = Icons.Filled.BluetoothAudio,
                title = "Bluetooth & Car Hands-Free",
                description = "Audio routing for Bluetooth headsets and cars.",
                statusLabel = if (snapshot.bluetoothConnectGranted) "Granted" else "Missing",
                isOptimal = snapshot.bluetoothConnectGranted,
                actionLabel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "Grant" else "Auto",
                onActionClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        requestSinglePermission(
                            runtimePermissionsLauncher = runtimePermissionsLauncher,
                            permission = Manifest.permission.BLUETOOTH_CONNECT,
                        )
                    } else {
                        openAppDetails(context)
                    }
                },
                secondaryActionLabel = "App Info",
                onSecondaryClick = OpenAppDetailsAction(context),
                tag = "health_gate_bluetooth",
            )

            // No secondary action is passed, so when access is missing this card shows a single
            // full-width button.
            HealthGateCard(
                icon = Icons.Filled.PhoneInTalk,
                title = "Full-Screen Calls",
                description = "Show incoming calls over the lock screen.",
                statusLabel = if (snapshot.fullScreenIntentGranted) "Granted" else "Needs Access",
                isOptimal = snapshot.fullScreenIntentGranted,
                actionLabel = "Open Setting",
                onActionClick = OpenFullScreenIntentSettingsAction(context),
                tag = "health_gate_fsi",
            )

            // Both when expressions here have no else branch, so they must stay exhaustive over
            // BatterySurvivalPosture. Adding a posture will not compile until both have a branch
            // for it.
            val batteryDesc = when (snapshot.batteryPosture) {
                BatterySurvivalPosture.UNRESTRICTED -> "Unrestricted background usage active."
                BatterySurvivalPosture.OPTIMIZED -> "Background usage allowed (Optimized). Optional: set Unrestricted."
                BatterySurvivalPosture.RESTRICTED -> "Background usage is restricted by Android."
            }

            val batteryStatusText = when (snapshot.batteryPosture) {
                BatterySurvivalPosture.UNRESTRICTED -> "Unrestricted"
                BatterySurvivalPosture.OPTIMIZED -> "Allowed"
                BatterySurvivalPosture.RESTRICTED -> "Restricted"
            }

            // The text and the label follow batteryPosture, but isOptimal follows
            // backgroundUsageAllowed, so the two can disagree. Both possible action labels lead to
            // the same settings action.
            HealthGateCard(
                icon = Icons.Filled.BatteryChargingFull,
                title = "Background Battery Usage",
                description = batteryDesc,
                statusLabel = batteryStatusText,
                isOptimal = snapshot.backgroundUsageAllowed,
                actionLabel = if (snapshot.batteryPosture == BatterySurvivalPosture.UNRESTRICTED) "Battery Settings" else "Set Unrestricted",
                onActionClick = OpenBatterySettingsAction(context),
                secondaryActionLabel = "App Info",
                onSecondaryClick = OpenAppDetailsAction(context),
                tag = "health_gate_battery",
            )

            // Like the full-screen card, this card has no App Info button. Its missing state reads
            // "Optional / Off", but it still counts against readyCount.
            HealthGateCard(
                icon = Icons.Filled.DoNotDisturbOn,
                title = "Do Not Disturb Policy Access",
                description = "Optional for Always-On Priority alerts.",
                statusLabel = if (snapshot.dndPolicyGranted) "Granted" else "Optional / Off",
                isOptimal = snapshot.dndPolicyGranted,
                actionLabel = "Open Setting",
                onActionClick = OpenDndPolicySettingsAction(context),
                tag = "health_gate_dnd",
            )

            // Granting READ_CONTACTS here updates contactsGranted through the launcher callback's
            // read of the snapshot.
            HealthGateCard(
                icon = Icons.Filled.Contacts,
                title = "Contacts Sync",
                description = "Import phonebook contacts locally.",
                statusLabel = if (snapshot.contactsGranted) "Granted" else "Missing",
                isOptimal = snapshot.contactsGranted,
                actionLabel = "Grant",
                onActionClick = {
                    requestSinglePermission(
                        runtimePermissionsLauncher = runtimePermissionsLauncher,
                        permission = Manifest.permission.READ_CONTACTS,
                    )
                },
                secondaryActionLabel = "App Info",
                onSecondaryClick = OpenAppDetailsAction(context),
                tag = "health_gate_contacts",
            )

            HealthGateCard(
                icon = Icons.Filled.PhotoCamera,
                title = "Camera",
                description = "Scan SIP QR provisioning codes.",
                statusLabel = if (snapshot.cameraGranted) "Granted" else "Missing",
                isOptimal = snapshot.cameraGranted,
                actionLabel = "Grant",
                onActionClick = {
                    requestSinglePermission(
                        runtimePermissionsLauncher = runtimePermissionsLauncher,
                        permission = Manifest.permission.CAMERA,
                    )
                },
                secondaryActionLabel = "App Info",
                onSecondaryClick = OpenAppDetailsAction(context),
                tag = "health_gate_camera",
            )

            // This gap comes on top of the column's 12 dp spacing and vertical padding, so the
            // last card clears the bottom edge.
            Spacer(Modifier.height(12.dp))
        }
    }
}

private fun requestSinglePermission(
    runtimePermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmWildcard Boolean>>,
    permission: String,
) {
    runtimePermissionsLauncher.launch(arrayOf(permission))
}

internal fun openAppDetails(context: Context) {
    // Uri.fromParts gives a "package:<packageName>" URI. It points the details page at this app
    // rather than at a generic list.
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", context.packageName, null)
    }
    // runCatching catches and drops any exception from startActivity. If the details page cannot
    // open, the click does nothing visible. The other helpers below fall back to this function, so
    // it is their last resort.
    runCatching { context.startActivity(intent) }
}

internal fun openFullScreenIntentSettings(context: Context) {
    // ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT exists only from API 34 (UPSIDE_DOWN_CAKE). Older
    // versions go straight to App Info.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // The package URI targets this app's own entry on the full-screen-intent page. It uses the
        // same "package:" form that openAppDetails builds.
        val intent = Intent(
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            Uri.parse("package:${context.packageName}"),
        )
        // If starting this activity throws, the user lands on App Info instead of getting no
        // response.
        if (runCatching { context.startActivity(intent) }.isFailure) {
            openAppDetails(context)
        }
    } else {
        openAppDetails(context)
    }
}

internal fun openBatterySettings(context: Context) {
    // This intent carries no package data, so it opens the system's battery optimization list, not
    // a page for this app. A failure falls back to App Info.
    val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    if (runCatching { context.startActivity(intent) }.isFailure) {
        openAppDetails(context)
    }
}

internal fun openDndPolicySettings(context: Context) {
    // This opens the system list of apps with Do Not Disturb access. If it cannot start, the user
    // gets App Info instead.
    val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
    if (runCatching { context.startActivity(intent) }.isFailure) {
        openAppDetails(context)
    }
}

/**
 * Draws one gate row: an icon tile, a title and description, and a status pill coloured registered
 * when isOptimal and ringing when not. Action buttons appear only while isOptimal is false. The
 * secondary button needs both its label and its handler to be non-null. Six callers pass both,
 * while the full-screen and DND cards pass neither.
 */
@Composable
private fun HealthGateCard(
    icon: ImageVector,
    title: String,
    description: String,
    statusLabel: String,
    isOptimal: Boolean,
    actionLabel: String,
    onActionClick: () -> Unit,
    secondaryActionLabel: String? = null,
    onSecondaryClick: (() -> Unit)? = null,
    tag: String,
) {
    val pulseColors = LocalPulseColors.current
    // The same colour tints the pill's icon and text at full strength and its background at 14%
    // alpha.
    val statusColor = if (isOptimal) pulseColors.registered else pulseColors.ringing

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Surface(
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon's content description repeats the title, so screen readers read
                        // the gate's name for it.
                        Icon(
                            imageVector = icon,
                            contentDescription = title,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // RoundedCornerShape(50) means 50% corners, which gives a pill of any width.
                Surface(
                    shape = RoundedCornerShape(50),
                    color = statusColor.copy(alpha = 0.14f),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The status icon's content description is the status label, so the state
                        // is announced, not just shown by colour.
                        Icon(
                            imageVector = if (isOptimal) Icons.Filled.CheckCircle else Icons.Filled.WarningAmber,
                            contentDescription = statusLabel,
                            modifier = Modifier.size(14.dp),
                            tint = statusColor,
                        )
                        Text(
                            text = statusLabel,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold,
                            color = statusColor,
                        )
                    }
                }
            }

            // A satisfied gate shows no buttons, so actionLabel is never visible while isOptimal
            // is true. Its only route to settings is then App Info from another card.
            if (!isOptimal) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // When the secondary button is present, both buttons use weight 1f and split
                    // the row evenly. Alone, the primary button fills the whole width.
                    Button(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .testTag("${tag}_action"),
                        onClick = onActionClick,
                    ) {
                        Text(actionLabel)
                    }
                    // Passing only one of the two secondary arguments hides the button without any
                    // error.
                    if (secondaryActionLabel != null && onSecondaryClick != null) {
                        OutlinedButton(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .testTag("${tag}_secondary"),
                            onClick = onSecondaryClick,
                        ) {
                            Text(secondaryActionLabel)
                        }
                    }
                }
            }
        }
    }
}
