package com.example.ui.screens

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.data.local.CallRecordingEntity
import com.example.domain.model.DndScheduleConfig
import com.example.domain.model.VaultMetadata
import com.example.domain.model.VaultVerificationResult
import com.example.security.RingtoneConfig
import com.example.service.getBatterySurvivalPosture
import kotlinx.coroutines.delay
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The standby switch, with the battery posture read again each time the screen resumes (the user
 * may come back from the system battery page).
 */
@Composable
internal fun BackgroundStandbySettingsScreen(active: Boolean, onActiveChange: (Boolean) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var posture by remember { mutableStateOf(getBatterySurvivalPosture(context)) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) posture = getBatterySurvivalPosture(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverOnDispose(lifecycleOwner, observer)
    }
    SettingsSectionColumn(SettingsSection.BACKGROUND_STANDBY, onBack) {
        SettingsSwitchRow("Background standby service", "Keeps SIP registered behind a persistent notification", active, onActiveChange)
        SettingsInfoLine("Background battery usage", posture.name.lowercase().replaceFirstChar { it.uppercase() })
        OutlinedButton(onClick = { openBatterySettings(context) }, modifier = Modifier.fillMaxWidth()) { Text("Battery settings") }
    }
}

/**
 * The always-on switch, with Do Not Disturb policy access read again each time the screen resumes.
 */
@Composable
internal fun AlwaysOnPrioritySettingsScreen(enabled: Boolean, onEnabledChange: (Boolean) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    fun dndAccess() = (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.isNotificationPolicyAccessGranted == true
    var policyAccess by remember { mutableStateOf(dndAccess()) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) policyAccess = dndAccess()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverOnDispose(lifecycleOwner, observer)
    }
    SettingsSectionColumn(SettingsSection.ALWAYS_ON_PRIORITY, onBack) {
        SettingsSwitchRow("Always-On Priority Mode", "CPU and Wi-Fi wake locks for instant inbound rings", enabled, onEnabledChange)
        SettingsInfoLine("Do Not Disturb policy access", if (policyAccess) "Granted" else "Not granted (optional)")
        if (!policyAccess) {
            OutlinedButton(onClick = { openDndPolicySettings(context) }, modifier = Modifier.fillMaxWidth()) { Text("Open DND access") }
        }
    }
}

private fun parseHourMinute(text: String): Pair<Int, Int>? {
    val parts = text.split(":").map { it.trim().toIntOrNull() }
    val hour = parts.getOrNull(0) ?: return null
    val minute = parts.getOrNull(1) ?: return null
    return if (parts.size == 2 && hour in 0..23 && minute in 0..59) hour to minute else null
}

@Composable
internal fun DndSettingsScreen(
    dndEnabled: Boolean,
    schedule: DndScheduleConfig,
    onDndEnabledChange: (Boolean) -> Unit,
    onScheduleChange: (DndScheduleConfig) -> Unit,
    onBack: () -> Unit,
) {
    var start by rememberSaveable(schedule) { mutableStateOf("%02d:%02d".format(schedule.customStartHour, schedule.customStartMinute)) }
    var end by rememberSaveable(schedule) { mutableStateOf("%02d:%02d".format(schedule.customEndHour, schedule.customEndMinute)) }
    SettingsSectionColumn(SettingsSection.AVAILABILITY_DND, onBack) {
        SettingsSwitchRow("Do Not Disturb", "Reject incoming SIP calls with 486 Busy", dndEnabled, onDndEnabledChange)
        HorizontalDivider()
        SettingsInfoLine("Quiet-hours schedule", schedule.summaryLabel())
        SettingsSwitchRow("Schedule", "Turn DND on automatically", schedule.enabled) { onScheduleChange(schedule.copy(enabled = it)) }
        SettingsSwitchRow("Work hours", "9:00-17:00, Monday to Friday", schedule.workHoursEnabled) { onScheduleChange(schedule.copy(workHoursEnabled = it)) }
        SettingsSwitchRow("Night time", "22:00-07:00 every day", schedule.nightTimeEnabled) { onScheduleChange(schedule.copy(nightTimeEnabled = it)) }
        SettingsSwitchRow("Custom window", "Your own daily window", schedule.customEnabled) { onScheduleChange(schedule.copy(customEnabled = it)) }
        if (schedule.customEnabled) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(start, { start = it }, Modifier.weight(1f), singleLine = true, label = { Text("Start (HH:MM)") })
                OutlinedTextField(end, { end = it }, Modifier.weight(1f), singleLine = true, label = { Text("End (HH:MM)") })
            }
            val from = parseHourMinute(start)
            val to = parseHourMinute(end)
            Button(
                onClick = {
                    if (from != null && to != null) {
                        onScheduleChange(schedule.copy(customStartHour = from.first, customStartMinute = from.second, customEndHour = to.first, customEndMinute = to.second))
                    }
                },
                enabled = from != null && to != null,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Save custom window") }
        }
    }
}

/**
 * The auto-record switch above the saved recordings; one shared player serves every row.
 */
@Composable
internal fun CallRecordingPolicyScreen(
    enabled: Boolean,
    recordings: List<CallRecordingEntity>,
    onEnabledChange: (Boolean) -> Unit,
    onDeleteRecording: (CallRecordingEntity) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val playerRef = remember { mutableStateOf<MediaPlayer?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    val playingId = remember { mutableLongStateOf(-1L) }
    val currentPosMs = remember { mutableIntStateOf(0) }
    val durationMs = remember { mutableIntStateOf(0) }
    val dateFormatter = remember { SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()) }
    LaunchedEffect(isPlaying.value) {
        while (isPlaying.value) {
            currentPosMs.intValue = runCatching { playerRef.value?.currentPosition ?: 0 }.getOrDefault(0)
            delay(250)
        }
    }
    DisposableEffect(Unit) {
        onDispose { runCatching { playerRef.value?.release() } }
    }
    SettingsSectionColumn(SettingsSection.CALL_RECORDING_POLICY, onBack) {
        SettingsSwitchRow("Auto-record answered calls", "Saved as private WAV files on this device", enabled, onEnabledChange)
        HorizontalDivider()
        if (recordings.isEmpty()) {
            Text("No recordings yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        recordings.forEach { rec ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
            ) {
                CallRecordingsItemContent(
                    isCurrent = playingId.longValue == rec.id,
                    rec = rec,
                    dateFormatter = dateFormatter,
                    sizeKb = rec.fileSizeBytes / 1024,
                    fileExists = remember(rec.filePath) { File(rec.filePath).exists() },
                    context = context,
                    onDeleteRecording = onDeleteRecording,
                    playerRef = playerRef,
                    isPlaying = isPlaying,
                    playingId = playingId,
                    currentPosMs = currentPosMs,
                    durationMs = durationMs,
                )
            }
        }
    }
}

/**
 * The system ringtone picker returns the chosen sound; "System default" saves no URI.
 */
@Composable
internal fun RingtoneSettingsScreen(config: RingtoneConfig, onSave: (String?, String?) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        @Suppress("DEPRECATION")
        val uri = result.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        val title = uri?.let { runCatching { RingtoneManager.getRingtone(context, it)?.getTitle(context) }.getOrNull() }
        onSave(uri?.toString(), title)
    }
    SettingsSectionColumn(SettingsSection.RINGTONE, onBack) {
        SettingsInfoLine("Inbound ringtone", config.title)
        Button(
            onClick = {
                val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, config.uriString.takeIf { it.isNotBlank() }?.let(Uri::parse))
                runCatching { picker.launch(intent) }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Choose ringtone") }
        OutlinedButton(onClick = { onSave(null, null) }, modifier = Modifier.fillMaxWidth()) { Text("Use system default") }
    }
}

/**
 * Verify decrypts the stored credentials; wipe asks once before it deletes them.
 */
@Composable
internal fun SecurityVaultSettingsScreen(
    vaultMetadata: VaultMetadata,
    verification: VaultVerificationResult?,
    onVerify: () -> Unit,
    onWipe: () -> Unit,
    onAutoReconnectChange: (Boolean) -> Unit,
    onBack: () -> Unit,
) {
    var confirmWipe by rememberSaveable { mutableStateOf(false) }
    SettingsSectionColumn(SettingsSection.SECURITY_VAULT, onBack) {
        SettingsInfoLine("Identity", vaultMetadata.maskedIdentity)
        SettingsInfoLine("Encryption", vaultMetadata.encryptionAlgorithm + " · " + vaultMetadata.keyStoreProvider)
        if (vaultMetadata.encryptedAtEpochMs > 0) {
            SettingsInfoLine("Encrypted at", Date(vaultMetadata.encryptedAtEpochMs).toString())
        }
        verification?.let {
            SettingsInfoLine("Last verification", "${it.algorithm} · ${it.ivBytes}B IV · ${it.payloadBytes}B payload · ${it.maskedUri}")
        }
        Button(onClick = onVerify, modifier = Modifier.fillMaxWidth()) { Text("Verify vault integrity") }
        SettingsSwitchRow("Background auto-reconnect", "Register again after reboot or network loss", vaultMetadata.autoReconnectBackground, onAutoReconnectChange)
        OutlinedButton(onClick = { confirmWipe = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Wipe encrypted vault", color = MaterialTheme.colorScheme.error)
        }
    }
    if (confirmWipe) {
        AlertDialog(
            onDismissRequest = { confirmWipe = false },
            confirmButton = { TextButton(onClick = { confirmWipe = false; onWipe() }) { Text("Wipe") } },
            dismissButton = { TextButton(onClick = { confirmWipe = false }) { Text("Cancel") } },
            title = { Text("Wipe vault?") },
            text = { Text("Saved SIP credentials and accounts are deleted from this device.") },
        )
    }
}
