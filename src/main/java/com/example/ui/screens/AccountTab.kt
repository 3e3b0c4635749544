package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.entitlement.EntitlementManager
import com.example.ui.PulseSipViewModel
import com.example.ui.components.launchUpgradeCustomTab

/** Plan and licence state of this device, the domain check, upgrade and sign-out. */
@Composable
fun AccountTab(vm: PulseSipViewModel) {
    val context = LocalContext.current
    val summary by vm.accountSummary.collectAsStateWithLifecycle()
    val reason by vm.entitlementReason.collectAsStateWithLifecycle()
    val isPro by vm.isPro.collectAsStateWithLifecycle()
    val confirming by vm.isConfirmingSubscription.collectAsStateWithLifecycle()
    val vault by vm.vaultMetadata.collectAsStateWithLifecycle()
    val preview by vm.domainPreview.collectAsStateWithLifecycle()
    var domain by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(vault.maskedIdentity, style = MaterialTheme.typography.titleMedium)
        Text("Plan: ${summary.planLabel}", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.testTag("account_plan"))
        summary.planName?.let { Text("Plan name: $it") }
        if (summary.seatsUsed != null && summary.seatsLimit != null) Text("Seats: ${summary.seatsUsed} / ${summary.seatsLimit}")
        summary.renewalDateRaw?.let { Text("Renews: $it") }
        Text("Reason: $reason")
        Text("Device ID: ${vm.deviceUuid}", style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { vm.forceRefreshEntitlement() }, enabled = !confirming) {
                Text(if (confirming) "Checking…" else "Refresh")
            }
            if (!isPro) {
                Button(onClick = {
                    vm.markBillingPortalLaunched()
                    launchUpgradeCustomTab(context, EntitlementManager.UPGRADE_URL)
                }) { Text(stringResource(R.string.action_upgrade_pro)) }
            }
        }

        HorizontalDivider()
        Text("Domain check", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = domain,
            onValueChange = { domain = it },
            label = { Text("SIP domain") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("account_domain")
        )
        OutlinedButton(onClick = { vm.checkDomainSubscription(domain, immediate = true) }) { Text("Check domain") }
        if (preview.normalizedDomain.isNotBlank()) {
            Text(
                when {
                    preview.checking -> "Checking ${preview.normalizedDomain}…"
                    preview.seatLimitReached -> "${preview.normalizedDomain}: all Pro seats in use"
                    preview.isPro == true -> "${preview.normalizedDomain}: Pro"
                    preview.isPro == false -> "${preview.normalizedDomain}: Free (${preview.entitlementReason.orEmpty()})"
                    else -> preview.normalizedDomain
                },
                modifier = Modifier.testTag("account_domain_result")
            )
        }

        HorizontalDivider()
        Button(onClick = vm::signOutToLogin, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
    }
}
