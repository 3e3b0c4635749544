package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMerge
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.SwapCalls
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.AudioRoute
import com.example.domain.model.CallLifecycleState
import com.example.ui.PulseSipViewModel
import com.example.ui.theme.LocalPulseColors

/**
 * The call in progress or ringing: answer/decline while it rings, the in-call controls once it is
 * up, the waiting call when a second one arrives, and the end state until dismissed.
 */
@Composable
fun CallPanel(vm: PulseSipViewModel, call: ActiveCallSession) {
    val pulseColors = LocalPulseColors.current
    var showKeypad by rememberSaveable { mutableStateOf(false) }
    var transferTarget by rememberSaveable { mutableStateOf("") }
    val ended = call.state == CallLifecycleState.ENDED || call.state == CallLifecycleState.ENDING

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(call.remoteDisplayName.ifBlank { call.remoteUri }, style = MaterialTheme.typography.headlineSmall)
        Text(call.remoteNumber.ifBlank { call.remoteUri }, style = MaterialTheme.typography.bodyMedium)
        Text(
            callStateLabel(call) + " · " + call.codec,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.testTag("call_state")
        )
        call.transferStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

        call.waitingIncomingCall?.let { waiting ->
            Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Waiting: ${waiting.remoteDisplayName.ifBlank { waiting.remoteUri }}", modifier = Modifier.weight(1f))
                    TextButton(onClick = vm::answerWaitingCall) { Text(stringResource(R.string.action_answer)) }
                    TextButton(onClick = vm::declineWaitingCall) { Text(stringResource(R.string.action_decline)) }
                }
            }
        }
        call.heldSecondaryCall?.let { held ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("On hold: ${held.remoteDisplayName.ifBlank { held.remoteUri }}", modifier = Modifier.weight(1f))
                TextButton(onClick = vm::swapCalls) {
                    Icon(Icons.Filled.SwapCalls, contentDescription = null)
                    Text("Swap")
                }
                if (held.isConsultativeForTransfer) {
                    TextButton(onClick = vm::completeWarmTransfer) { Text("Complete transfer") }
                }
            }
        }

        when {
            ended -> {
                Text(call.endReason ?: "Call ended")
                Button(onClick = vm::dismissEndedCall) { Text("Close") }
            }
            call.state == CallLifecycleState.INCOMING_RINGING -> Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Button(
                    onClick = vm::declineIncomingCall,
                    colors = ButtonDefaults.buttonColors(containerColor = pulseColors.hangup)
                ) {
                    Icon(Icons.Filled.CallEnd, contentDescription = stringResource(R.string.cd_decline_call))
                }
                Button(
                    onClick = vm::answerIncomingCall,
                    colors = ButtonDefaults.buttonColors(containerColor = pulseColors.registered)
                ) {
                    Icon(Icons.Filled.Call, contentDescription = stringResource(R.string.cd_answer_call))
                }
            }
            else -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CallToggle(call.isMuted, vm::toggleMute, Icons.Filled.MicOff, stringResource(R.string.cd_toggle_mute))
                    CallToggle(call.isOnHold, vm::toggleHold, Icons.Filled.Pause, stringResource(R.string.cd_toggle_hold))
                    CallToggle(call.isSpeakerOn, vm::toggleSpeaker, Icons.AutoMirrored.Filled.VolumeUp, stringResource(R.string.cd_toggle_speaker))
                    CallToggle(call.audioRoute == AudioRoute.BLUETOOTH, vm::toggleBluetooth, Icons.Filled.Bluetooth, stringResource(R.string.cd_switch_bluetooth_car))
                    CallToggle(showKeypad, { showKeypad = !showKeypad }, Icons.Filled.Dialpad, stringResource(R.string.cd_toggle_keypad))
                    CallToggle(call.isRecording, vm::toggleInCallRecording, Icons.Filled.FiberManualRecord, "Record")
                }
                if (showKeypad) {
                    Text(call.dtmfHistory, style = MaterialTheme.typography.titleMedium)
                    "123456789*0#".chunked(3).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            row.forEach { digit ->
                                OutlinedButton(onClick = { vm.sendInCallDtmf(digit) }) { Text(digit.toString()) }
                            }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = transferTarget,
                        onValueChange = { transferTarget = it },
                        label = { Text("Transfer to") },
                        singleLine = true,
                        modifier = Modifier.weight(1f).testTag("call_transfer_target")
                    )
                    TextButton(onClick = { vm.transferCall(transferTarget) }) {
                        Icon(Icons.AutoMirrored.Filled.CallMerge, contentDescription = null)
                        Text("Transfer")
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { vm.startConsultativeCall(transferTarget) }) { Text("Consult") }
                    TextButton(onClick = { vm.startThreeWayConference(transferTarget) }) { Text("Conference") }
                }
                Button(
                    onClick = vm::endActiveCall,
                    colors = ButtonDefaults.buttonColors(containerColor = pulseColors.hangup),
                    modifier = Modifier.testTag("call_hangup")
                ) {
                    Icon(Icons.Filled.CallEnd, contentDescription = stringResource(R.string.cd_end_call))
                    Text(stringResource(R.string.action_hangup))
                }
            }
        }
    }
}

@Composable
private fun CallToggle(checked: Boolean, onToggle: () -> Unit, icon: ImageVector, description: String) {
    FilledIconToggleButton(checked = checked, onCheckedChange = { onToggle() }) {
        Icon(icon, contentDescription = description)
    }
}

private fun callStateLabel(call: ActiveCallSession): String = when (call.state) {
    CallLifecycleState.IDLE, CallLifecycleState.DIALING -> "Dialing…"
    CallLifecycleState.RINGING_OUTBOUND -> "Ringing…"
    CallLifecycleState.INCOMING_RINGING -> "Incoming call"
    CallLifecycleState.ACTIVE -> if (call.isOnHold) "On hold" else "Connected"
    CallLifecycleState.ON_HOLD -> "On hold"
    CallLifecycleState.ENDING -> "Ending…"
    CallLifecycleState.ENDED -> "Call ended"
}
