package com.example.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.PulseSipRootImportProvisioningJson
import com.example.PulseSipRootProvisionFromApi
import com.example.PulseSipRootSaveManualCredentials
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipRegistrationState
import com.example.domain.model.SipTransport
import com.example.ui.PulseSipViewModel
import com.example.ui.components.QrScannerView
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Shown while no SIP session is signed in: manual credentials, the provisioning API, a JSON
 * bundle, a QR code, and the saved accounts to switch to or remove.
 */
@Composable
fun SignInScreen(vm: PulseSipViewModel) {
    val context = LocalContext.current
    val isProvisioning by vm.isProvisioning.collectAsStateWithLifecycle()
    val registrationState by vm.registrationState.collectAsStateWithLifecycle()
    val savedAccounts by vm.savedAccounts.collectAsStateWithLifecycle()
    val saveManualCredentials = remember(vm) { PulseSipRootSaveManualCredentials(vm) }
    val provisionFromApi = remember(vm) { PulseSipRootProvisionFromApi(vm) }
    val importProvisioningJson = remember(vm) { PulseSipRootImportProvisioningJson(vm) }
    val defaults = remember { SipCredentials() }

    var displayName by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var domain by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf(defaults.port.toString()) }
    var transport by rememberSaveable { mutableStateOf(SipTransport.UDP) }
    var stunServer by rememberSaveable { mutableStateOf(defaults.stunServer) }
    var apiUrl by rememberSaveable { mutableStateOf("") }
    var identifier by rememberSaveable { mutableStateOf("") }
    var token by rememberSaveable { mutableStateOf("") }
    var showQrScanner by rememberSaveable { mutableStateOf(false) }

    val jsonPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        runCatching { context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } }
            .getOrNull()?.let { importProvisioningJson(it) }
            ?: vm.emitNotice("Could not read the provisioning file.")
    }

    if (showQrScanner) {
        Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            QrScannerView(
                onText = {
                    showQrScanner = false
                    vm.provisionFromQrPayload(it)
                },
                modifier = Modifier.weight(1f).fillMaxWidth()
            )
            TextButton(onClick = { showQrScanner = false }) { Text("Cancel") }
        }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Sign in to your PBX", style = MaterialTheme.typography.headlineSmall)
        if (isProvisioning) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        (registrationState as? SipRegistrationState.Error)?.let {
            Text(it.message, color = MaterialTheme.colorScheme.error)
        }

        Text("SIP account", style = MaterialTheme.typography.titleMedium)
        SignInField(displayName, { displayName = it }, "Display name", "signin_display_name")
        SignInField(username, { username = it }, "Username / extension", "signin_username")
        SignInField(password, { password = it }, "Password", "signin_password", isPassword = true)
        SignInField(domain, { domain = it }, "Domain", "signin_domain")
        SignInField(port, { port = it.filter(Char::isDigit) }, "Port", "signin_port", keyboardType = KeyboardType.Number)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SipTransport.entries.forEach { option ->
                FilterChip(
                    selected = transport == option,
                    onClick = {
                        if (port == transport.defaultPort.toString()) port = option.defaultPort.toString()
                        transport = option
                    },
                    label = { Text(option.name) }
                )
            }
        }
        SignInField(stunServer, { stunServer = it }, "STUN server", "signin_stun")
        Button(
            onClick = {
                saveManualCredentials(
                    SipCredentials(
                        displayName = displayName.trim(),
                        sipUsername = username.trim(),
                        sipPassword = password,
                        sipDomain = domain.trim(),
                        port = port.toIntOrNull() ?: transport.defaultPort,
                        transport = transport,
                        stunServer = stunServer.trim()
                    )
                )
            },
            enabled = !isProvisioning,
            modifier = Modifier.fillMaxWidth().testTag("signin_save")
        ) { Text("Save & connect") }

        HorizontalDivider()
        Text("Provisioning API", style = MaterialTheme.typography.titleMedium)
        SignInField(apiUrl, { apiUrl = it }, "Provisioning API URL", "signin_api_url", keyboardType = KeyboardType.Uri)
        SignInField(identifier, { identifier = it }, "Identifier", "signin_api_identifier")
        SignInField(token, { token = it }, "Token", "signin_api_token", isPassword = true)
        Button(
            onClick = { provisionFromApi(apiUrl.trim(), identifier.trim(), token.trim()) },
            enabled = !isProvisioning,
            modifier = Modifier.fillMaxWidth().testTag("signin_provision")
        ) { Text("Provision") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { jsonPicker.launch(arrayOf("application/json", "text/*")) }) { Text("Import JSON bundle") }
            OutlinedButton(onClick = { showQrScanner = true }) { Text("Scan QR code") }
        }

        if (savedAccounts.isNotEmpty()) {
            HorizontalDivider()
            Text("Saved accounts", style = MaterialTheme.typography.titleMedium)
            savedAccounts.forEach { account ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${account.displayName.ifBlank { account.sipUsername }} · ${account.sipUsername}@${account.sipDomain}:${account.port}",
                        modifier = Modifier.weight(1f)
                    )
                    TextButton(onClick = { vm.switchActiveAccount(account.id) }) { Text("Switch") }
                    TextButton(onClick = { vm.removeSavedAccount(account.id) }) { Text("Remove") }
                }
            }
        }
    }
}

@Composable
private fun SignInField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType),
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}
