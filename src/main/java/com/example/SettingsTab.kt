/*
 * Shows the Settings tab as either the section hub or one open section, held in rememberSaveable
 * state where null means the hub. Sections open through two callbacks: selectSection opens
 * directly, while requestBiometricUnlock opens only after BiometricAuthHelper reports success. The
 * hub and the deep-link effect both pass these callbacks, so either path leads to the same
 * section. Each section branch collects only the view model flows it shows and writes changes back
 * through small setter objects or view model methods. Back, whether the system gesture or a
 * screen's own back action, returns to the hub.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.example.domain.model.AudioCodec
import com.example.domain.model.SipRegistrationState
import com.example.domain.model.ThemeMode
import com.example.entitlement.EntitlementManager
import com.example.security.BiometricAuthHelper
import com.example.ui.PulseSipViewModel
import com.example.ui.screens.AboutSettingsScreen
import com.example.ui.screens.AlwaysOnPrioritySettingsScreen
import com.example.ui.screens.BackgroundStandbySettingsScreen
import com.example.ui.screens.CallRecordingPolicyScreen
import com.example.ui.screens.DiagnosticsScreen
import com.example.ui.screens.DndSettingsScreen
import com.example.ui.screens.PermissionsHealthScreen
import com.example.ui.screens.RingtoneSettingsScreen
import com.example.ui.screens.SecurityVaultSettingsScreen
import com.example.ui.screens.SettingsInfoLine
import com.example.ui.screens.SettingsSection
import com.example.ui.screens.SettingsSectionColumn
import com.example.ui.screens.SettingsSubScreenScaffold
import com.example.ui.screens.SettingsSwitchRow
import com.example.ui.screens.SettingsVaultHomeHub
import com.example.ui.screens.VoicemailAccessSettingsScreen
import com.example.ui.screens.labels
import com.example.ui.screens.openProtectedOrDirect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Walks the ContextWrapper chain down to its base contexts; the result is null when the chain ends
 * at something that is neither a wrapper nor a FragmentActivity.
 */
private fun Context.findFragmentActivity(): FragmentActivity? = when (this) {
    is FragmentActivity -> this
    is ContextWrapper -> baseContext.findFragmentActivity()
    else -> null
}

/**
 * Checked each time it is called, so the result reflects permissions at that moment.
 */
private fun Context.granted(permission: String) =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * The Settings tab: the hub, or the open section. A deep link's section (initialSection) opens
 * once each time navigationNonce changes, through the same biometric gate as a tap on the hub.
 */
@Composable
internal fun SettingsTab(
    vm: PulseSipViewModel,
    initialSection: String?,
    navigationNonce: Int,
    snackbarHostState: SnackbarHostState,
    onInitialSectionOpened: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val fs by vm.featureSettings.collectAsState()
    // SettingsSection values are enum entries, which rememberSaveable can save, so the open
    // section survives recreation.
    var section by rememberSaveable { mutableStateOf<SettingsSection?>(null) }
    // Snackbars launch in this composable's scope and are cancelled if the tab leaves composition.
    val showMessage: (String) -> Unit = { msg -> scope.launch { snackbarHostState.showSnackbar(msg) } }
    val selectSection: (SettingsSection) -> Unit = { section = it }
    // The biometric prompt needs a FragmentActivity, hence the search up the context chain.
    val requestBiometricUnlock: (SettingsSection) -> Unit = { target ->
        val activity = context.findFragmentActivity()
        if (activity == null) {
            // Without an activity the section stays closed and only a message is shown.
            showMessage("Biometric unlock is not available here.")
        } else {
            // The failure callback passes its message straight to the snackbar, and the section
            // changes only on success.
            BiometricAuthHelper.authenticate(activity, onSuccess = { section = target }, onFailure = showMessage)
        }
    }
    // Keyed on both values. When the parent clears initialSection to null, the effect runs again
    // and exits at the lookup below.
    LaunchedEffect(navigationNonce, initialSection) {
        // The name must match an enum entry exactly; an unknown name returns before
        // onInitialSectionOpened, so the pending value is kept.
        val target = SettingsSection.entries.firstOrNull { it.name == initialSection } ?: return@LaunchedEffect
        // first() takes the current app settings snapshot once, and openProtectedOrDirect uses it
        // to choose between the two openers.
        openProtectedOrDirect(vm.appSettingsPrefs.settingsFlow.first(), requestBiometricUnlock, selectSection, target)
        // This is called once the open request is handed off, even while a biometric prompt may
        // still be pending.
        onInitialSectionOpened()
    }
    // Enabled only inside a section; on the hub, back goes to other handlers.
    BackHandler(enabled = section != null) { section = null }
    val back: () -> Unit = { section = null }

    // A local copy is needed because the delegated var cannot be smart-cast to non-null.
    val s = section
    if (s == null) {
        SettingsVaultHomeHub(fs, requestBiometricUnlock, selectSection)
        return
    }
    when (s) {
        SettingsSection.SIP_ACCOUNT -> SettingsSectionColumn(s, back) {
            val meta by vm.vaultMetadata.collectAsState()
            val reg by vm.registrationState.collectAsState()
            val incomingTest = PulseSipRootTriggerIncomingCallVerificationTest(vm)
            // A provisioned account shows its display name, or the masked identity when the name
            // is blank; otherwise only the masked identity is shown.
            SettingsInfoLine("Account", if (meta.isProvisioned) meta.displayName.ifBlank { meta.maskedIdentity } else meta.maskedIdentity)
            // The line reads host:port · transport and is left out until the account is
            // provisioned.
            if (meta.isProvisioned) SettingsInfoLine("Server", "${meta.sipDomain}:${meta.port} · ${meta.transport.name}")
            SettingsInfoLine(
                "Registration",
                when (val r = reg) {
                    SipRegistrationState.Offline -> "Offline"
                    is SipRegistrationState.Registering -> "Registering to ${r.targetUri}"
                    is SipRegistrationState.Registered -> "Registered (${r.transport.name}, ${r.roundTripMs} ms)"
                    is SipRegistrationState.Error -> "Error: ${r.message}"
                },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = vm::connectSip, modifier = Modifier.weight(1f)) { Text("Connect") }
                OutlinedButton(onClick = vm::disconnectSip, modifier = Modifier.weight(1f)) { Text("Disconnect") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The flag chooses the scenario: false tests an incoming call, true a missed call.
                OutlinedButton(onClick = { incomingTest(false) }, modifier = Modifier.weight(1f)) { Text("Test incoming call") }
                OutlinedButton(onClick = { incomingTest(true) }, modifier = Modifier.weight(1f)) { Text("Test missed call") }
            }
            OutlinedButton(onClick = vm::signOutToLogin, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
        }
        SettingsSection.SIP_KEEPALIVE -> SettingsSectionColumn(s, back) {
            val diag by vm.diagnosticSnapshot.collectAsState()
            val setInterval = OptionsKeepAliveIntervalSecSetter(vm)
            SettingsSwitchRow("SIP OPTIONS keep-alive", "Pings the registrar to hold NAT bindings open", fs.sipOptionsKeepAliveEnabled, OptionsKeepAliveEnabledSetter(vm))
            Text("Ping interval", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only these five intervals are offered; a stored value outside the list, such as
                // 45, leaves no chip selected.
                listOf(5, 15, 30, 60, 120).forEach { sec ->
                    FilterChip(selected = fs.sipOptionsKeepAliveIntervalSec == sec, onClick = { setInterval(sec) }, label = { Text("${sec}s") })
                }
            }
            SettingsInfoLine("Last OPTIONS", diag.lastOptionsStatus)
            // This sends one ping on demand, independent of the keep-alive switch and interval.
            Button(onClick = SendOptionsPingNowAction(vm), modifier = Modifier.fillMaxWidth()) { Text("Send OPTIONS ping now") }
        }
        SettingsSection.POWER_MODE -> SettingsSectionColumn(s, back) {
            val battery by vm.batteryState.collectAsState()
            SettingsSwitchRow("Adaptive heartbeat", "Keep-alive interval stretches as the battery drains", fs.adaptiveHeartbeatEnabled, AdaptiveHeartbeatEnabledSetter(vm))
            // For example, level 42 while charging reads "42% · charging", and without charging
            // just "42%".
            SettingsInfoLine("Battery", "${battery.levelPercent}%" + if (battery.isCharging) " · charging" else "")
            SettingsInfoLine("Effective heartbeat", "${battery.effectiveHeartbeatIntervalSec}s")
        }
        SettingsSection.SMART_BATTERY -> SettingsSectionColumn(s, back) {
            val battery by vm.batteryState.collectAsState()
            SettingsSwitchRow("Smart Battery Mode", "Below 20% battery, calls offer low-CPU 8 kHz codecs", fs.smartBatteryModeEnabled, SmartBatteryModeEnabledSetter(vm))
            SettingsInfoLine("Narrowband downgrade", if (battery.smartBatteryDowngradeActive) "Active" else "Inactive")
        }
        SettingsSection.CALL_INTELLIGENCE -> SettingsSectionColumn(s, back) {
            val ci by vm.callIntelligenceState.collectAsState()
            SettingsSwitchRow("Network quality monitor", "Watches Wi-Fi and LTE quality, with 5-minute anti-flap failover", fs.callIntelligenceEnabled, CallIntelligenceEnabledSetter(vm))
            SettingsInfoLine("Active network", ci.activeTransport.name)
            // A missing reading prints "?", for example "? dBm · 80 ms".
            SettingsInfoLine("Wi-Fi", if (ci.wifiAvailable) "${ci.wifiRssiDbm ?: "?"} dBm · ${ci.wifiLatencyMs ?: "?"} ms" else "Unavailable")
            SettingsInfoLine("Cellular", if (ci.cellularAvailable) "Level ${ci.cellularSignalLevel ?: "?"} · ${ci.cellularLatencyMs ?: "?"} ms" else "Unavailable")
            SettingsInfoLine("Last switch", ci.lastSwitchReason)
            Button(onClick = TriggerNetworkProbeNowAction(vm), modifier = Modifier.fillMaxWidth()) { Text("Probe network now") }
        }
        // This section and the next few draw their own screens, and each receives back for its
        // navigation.
        SettingsSection.BACKGROUND_STANDBY -> {
            val active by vm.isStandbyServiceActive.collectAsState()
            BackgroundStandbySettingsScreen(active, vm::setBackgroundStandbyEnabled, back)
        }
        SettingsSection.ALWAYS_ON_PRIORITY -> AlwaysOnPrioritySettingsScreen(fs.alwaysOnPriorityMode, AlwaysOnPriorityModeSetter(vm), back)
        SettingsSection.AVAILABILITY_DND -> DndSettingsScreen(fs.dndEnabled, fs.dndSchedule, vm::setDndEnabled, DndScheduleSetter(vm), back)
        SettingsSection.AUDIO_CODECS -> SettingsSectionColumn(s, back) {
            AudioCodec.entries.forEach { codec ->
                val pro = if (codec in EntitlementManager.FREE_CODECS) "" else " · Pro"
                // The switch value is ignored: each change toggles the codec's membership in the
                // selected set.
                SettingsSwitchRow(codec.label, codec.description + pro, codec in fs.selectedCodecs) { vm.toggleCodecSelection(codec) }
            }
        }
        SettingsSection.AUDIO_DSP -> SettingsSectionColumn(s, back) {
            SettingsSwitchRow("Echo cancellation (AEC)", "Removes speaker echo from the microphone", fs.aecEnabled, AecEnabledSetter(vm))
            SettingsSwitchRow("Voice activity detection (VAD)", "Sends silence frames while you are quiet", fs.vadEnabled, VadEnabledSetter(vm))
            SettingsSwitchRow("Comfort noise (CNG)", "Soft background noise during silence", fs.cngEnabled, CngEnabledSetter(vm))
            SettingsSwitchRow("Audio normalisation", "Evens out loud and quiet voices", fs.audioNormalizationEnabled, AudioNormalizationEnabledSetter(vm))
        }
        SettingsSection.CALL_RECORDING_POLICY -> {
            val recordings by vm.callRecordings.collectAsState()
            CallRecordingPolicyScreen(fs.globalCallRecordingEnabled, recordings, GlobalCallRecordingEnabledSetter(vm), vm::deleteCallRecording, back)
        }
        SettingsSection.VOICEMAIL_ACCESS -> {
            val setCode = PulseSipRootSetVoicemailAccessCode(vm)
            VoicemailAccessSettingsScreen(fs.voicemailAccessCode, { setCode(it) }, back)
        }
        SettingsSection.RINGTONE -> {
            val ringtone by vm.ringtoneConfig.collectAsState()
            val saveRingtone = PulseSipRootSaveCustomRingtone(vm)
            RingtoneSettingsScreen(ringtone, { uri, title -> saveRingtone(uri, title) }, back)
        }
        SettingsSection.VIBRATION_HAPTICS -> SettingsSectionColumn(s, back) {
            // The setter always takes all three flags, so each switch passes its new value with
            // the other two current values to keep them unchanged.
            val patterns = VibrationPatternsSetter(vm)
            SettingsSwitchRow("Haptic feedback", "Keypad and button taps", fs.hapticsEnabled, HapticsEnabledSetter(vm))
            SettingsSwitchRow("Incoming call vibration", "Vibrate while a call rings", fs.vibrationInboundEnabled) {
                patterns(it, fs.vibrationAnswerEnabled, fs.vibrationMissedEnabled)
            }
            SettingsSwitchRow("Answer vibration", "A short pulse when a call connects", fs.vibrationAnswerEnabled) {
                patterns(fs.vibrationInboundEnabled, it, fs.vibrationMissedEnabled)
            }
            SettingsSwitchRow("Missed call vibration", "A pattern when a call is missed", fs.vibrationMissedEnabled) {
                patterns(fs.vibrationInboundEnabled, fs.vibrationAnswerEnabled, it)
            }
        }
        SettingsSection.THEME_APPEARANCE -> SettingsSectionColumn(s, back) {
            val setTheme = ThemeModeSetter(vm)
            ThemeMode.entries.forEach { mode ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(selected = fs.themeMode == mode, role = Role.RadioButton, onClick = { setTheme(mode) })
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = fs.themeMode == mode, onClick = null)
                    SettingsInfoLine(mode.label, mode.subtitle)
                }
            }
        }
        SettingsSection.BIOMETRIC_LOCK -> SettingsSectionColumn(s, back) {
            SettingsSwitchRow("Biometric lock", "Fingerprint, face or device PIN before credential settings open", fs.biometricLockEnabled, BiometricLockEnabledSetter(vm))
            // Device capability is checked during composition, so it updates only when this
            // section recomposes.
            SettingsInfoLine("This device", if (BiometricAuthHelper.canAuthenticate(context)) "Biometric or PIN available" else "No biometric or device lock set up")
        }
        SettingsSection.SECURITY_VAULT -> {
            val meta by vm.vaultMetadata.collectAsState()
            val verification by vm.vaultVerification.collectAsState()
            val verify = PulseSipRootVerifyVaultIntegrity(vm)
            val wipe = PulseSipRootWipeEncryptedVault(vm)
            SecurityVaultSettingsScreen(meta, verification, { verify() }, { wipe() }, vm::setAutoReconnectBoot, back)
        }
        SettingsSection.DIAGNOSTICS -> {
            // labels() returns a title and subtitle pair, used here because this section builds
            // its own scaffold.
            val (title, subtitle) = s.labels()
            val snapshot by vm.diagnosticSnapshot.collectAsState()
            val callLogs by vm.callLogs.collectAsState()
            val meta by vm.vaultMetadata.collectAsState()
            val reg by vm.registrationState.collectAsState()
            // These permission checks run during composition and are not refreshed while the
            // screen stays unchanged.
            val mic = context.granted(Manifest.permission.RECORD_AUDIO)
            val notif = context.granted(Manifest.permission.POST_NOTIFICATIONS)
            // Bluetooth permission is only used for the shareable report.
            val bt = context.granted(Manifest.permission.BLUETOOTH_CONNECT)
            SettingsSubScreenScaffold(title, subtitle, back) {
                Column(modifier = Modifier.fillMaxSize()) {
                    Box(modifier = Modifier.padding(horizontal = 16.dp)) {
                        SettingsSwitchRow("Diagnostics logging", "Record SIP, RTP and Telecom events", fs.diagnosticsEnabled, DiagnosticsEnabledSetter(vm))
                    }
                    DiagnosticsScreen(
                        snapshot = snapshot,
                        recentCallLogs = callLogs,
                        vaultMetadata = meta,
                        registrationState = reg,
                        hasMicPermission = mic,
                        hasNotifPermission = notif,
                        onRunSelfCheck = RunSelfDiagnosticCheckAction(vm),
                        onClearDiagnostics = ClearDiagnosticsAction(vm),
                        onBuildShareableReport = { vm.buildShareableDiagnosticReport(mic, notif, bt) },
                        onShowMessage = showMessage,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        SettingsSection.PERMISSIONS_HEALTH -> PermissionsHealthScreen(onShowMessage = showMessage, onBack = back)
        SettingsSection.ABOUT -> AboutSettingsScreen(onBack = back)
    }
}
