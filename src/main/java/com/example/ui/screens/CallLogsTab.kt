package com.example.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.repository.CallDateRangeFilter
import com.example.data.repository.CallLogExportFormat
import com.example.data.repository.CallLogExportHelper
import com.example.data.repository.CallLogFilter
import com.example.ui.PulseSipViewModel
import java.text.DateFormat
import java.util.Date

/** Call history: filter by kind, date range and text; export what is shown; call back; delete. */
@Composable
fun CallLogsTab(vm: PulseSipViewModel) {
    val context = LocalContext.current
    val logs by vm.callLogs.collectAsStateWithLifecycle()
    val recordings by vm.callRecordings.collectAsStateWithLifecycle()
    var filter by rememberSaveable { mutableStateOf(CallLogFilter.ALL) }
    var dateRange by rememberSaveable { mutableStateOf(CallDateRangeFilter.ANY) }
    var query by rememberSaveable { mutableStateOf("") }
    val shown = remember(logs, recordings, filter, dateRange, query) {
        CallLogExportHelper.filterLogs(logs, recordings.groupBy { it.callId }, filter, dateRange, query)
    }
    val dateFormat = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) }

    Column(modifier = Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("Search") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).testTag("logs_search")
        )
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CallLogFilter.entries.forEach { option ->
                FilterChip(selected = filter == option, onClick = { filter = option }, label = { Text(option.label) })
            }
        }
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CallDateRangeFilter.entries.forEach { option ->
                FilterChip(selected = dateRange == option, onClick = { dateRange = option }, label = { Text(option.label) })
            }
        }
        Row(modifier = Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CallLogExportFormat.entries.forEach { format ->
                OutlinedButton(onClick = {
                    CallLogExportHelper.shareExportedLogs(context, shown, format)
                        .onFailure { vm.emitNotice(it.localizedMessage ?: "Export failed") }
                }, enabled = shown.isNotEmpty()) { Text(format.label) }
            }
        }
        if (shown.isEmpty()) {
            Text(if (logs.isEmpty()) "No calls yet." else "No calls match the filters.", modifier = Modifier.padding(16.dp))
        }
        LazyColumn(modifier = Modifier.weight(1f)) {
            items(shown, key = { it.id }) { log ->
                ListItem(
                    headlineContent = { Text(log.paiCnam.ifBlank { log.remoteDisplayName }) },
                    supportingContent = {
                        Text("${log.direction.lowercase()} · ${log.status.lowercase()} · ${dateFormat.format(Date(log.startedAtEpochMs))} · ${log.durationSeconds}s")
                    },
                    trailingContent = {
                        Row {
                            IconButton(onClick = { vm.placeCall(log.remoteUri, log.remoteDisplayName) }) {
                                Icon(Icons.Filled.Call, contentDescription = "Call back ${log.remoteDisplayName}")
                            }
                            IconButton(onClick = { vm.deleteCallLog(log.id) }) {
                                Icon(Icons.Filled.Delete, contentDescription = "Delete call with ${log.remoteDisplayName}")
                            }
                        }
                    }
                )
            }
        }
    }
}
