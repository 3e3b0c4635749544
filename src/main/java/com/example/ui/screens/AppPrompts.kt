package com.example.ui.screens

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.entitlement.EntitlementManager
import com.example.service.isBatteryUnrestricted
import com.example.ui.PulseSipViewModel
import com.example.ui.components.launchUpgradeCustomTab

@Composable
fun AppSnackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}

/** Offers Pro for the feature a free user just tried; the licence server decides the rest. */
@Composable
fun UpgradeSheet(vm: PulseSipViewModel) {
    val feature by vm.upgradePromptFeature.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val current = feature ?: return
    AlertDialog(
        onDismissRequest = vm::dismissUpgradeSheet,
        title = { Text("${current.displayName} is a Pro feature") },
        text = { Text(current.summary) },
        confirmButton = {
            TextButton(onClick = {
                vm.markBillingPortalLaunched()
                launchUpgradeCustomTab(context, EntitlementManager.UPGRADE_URL)
                vm.dismissUpgradeSheet()
            }) { Text(stringResource(R.string.action_upgrade_pro)) }
        },
        dismissButton = { TextButton(onClick = vm::dismissUpgradeSheet) { Text("Not now") } }
    )
}

@Composable
fun SeatLimitBanner(vm: PulseSipViewModel) {
    val banner by vm.seatLimitBanner.collectAsStateWithLifecycle()
    val message = banner ?: return
    Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = vm::dismissSeatLimitBanner) { Text("Dismiss") }
        }
    }
}

@Composable
fun DowngradeAlert(vm: PulseSipViewModel) {
    val visible by vm.proDowngradeAlertVisible.collectAsStateWithLifecycle()
    if (!visible) return
    AlertDialog(
        onDismissRequest = vm::dismissProDowngradeAlert,
        title = { Text("Pro subscription ended") },
        text = { Text("This device is back on the Free tier: Pro features are off until the subscription is renewed.") },
        confirmButton = { TextButton(onClick = vm::dismissProDowngradeAlert) { Text("OK") } }
    )
}

/** Asks once, at the first start, for the permissions calls and notifications need. */
@Composable
fun StartupPermissionRequest(vm: PulseSipViewModel) {
    val requested by vm.startupPermissionsRequested.collectAsStateWithLifecycle()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants[Manifest.permission.POST_NOTIFICATIONS] == true) vm.onNotificationPermissionGranted()
    }
    LaunchedEffect(requested) {
        if (requested != false) return@LaunchedEffect
        vm.markStartupPermissionsRequested()
        val permissions = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        launcher.launch(permissions.toTypedArray())
    }
}

/** Asks to lift battery optimisation, which would delay incoming calls, until dismissed. */
@Composable
fun BatteryPrompt(vm: PulseSipViewModel) {
    val settings by vm.featureSettings.collectAsStateWithLifecycle()
    val context = LocalContext.current
    var hidden by remember { mutableStateOf(false) }
    if (hidden || settings.hasDismissedBatteryPrompt || isBatteryUnrestricted(context)) return
    AlertDialog(
        onDismissRequest = { hidden = true; vm.dismissBatteryPrompt(persist = false) },
        title = { Text("Allow background calls") },
        text = { Text("Battery optimisation can delay or drop incoming calls. Let PulseSIP run unrestricted?") },
        confirmButton = {
            TextButton(onClick = {
                hidden = true
                vm.dismissBatteryPrompt()
                runCatching {
                    context.startActivity(
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
                    )
                }
            }) { Text("Allow") }
        },
        dismissButton = {
            TextButton(onClick = { hidden = true; vm.dismissBatteryPrompt() }) { Text("Don't ask again") }
        }
    )
}
