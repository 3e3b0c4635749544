/*
 * Renders the diagnostics screen for a SIP calling app from data that the caller passes in: a
 * DiagnosticSnapshot, recent call logs, vault metadata, the registration state and permission
 * flags. DiagnosticsScreen turns these inputs into plain-English findings through
 * buildPlainEnglishFindings, and into an event list narrowed by a filter held locally. It lays
 * both out in one LazyColumn with four parts in order: the quality graph, the findings card with
 * its actions, the telemetry card, then the filter chips and events. Every action is passed back
 * through callbacks. The copy and share buttons build a fresh report on each click.
 * HistoricalCallQualityGraphCard draws latency and jitter on a Canvas, and LegendDot and
 * TelemetryRow are small row helpers it and the screen reuse.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.CallLogEntity
import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticSnapshot
import com.example.domain.model.SipRegistrationState
import com.example.domain.model.VaultMetadata
import com.example.ui.theme.LocalPulseColors
import kotlin.math.max

/**
 * Builds an ordered list of findings: the permission check first, then the account check, then
 * registration, then RTP counters, then the latest error event. Each check appends at most one
 * entry. For example, with no mic permission and no saved account, the result is [ISSUE mic, WARN
 * no account] and nothing else is inspected.
 */
private fun buildPlainEnglishFindings(
    snapshot: DiagnosticSnapshot,
    vaultMetadata: VaultMetadata,
    registrationState: SipRegistrationState,
    hasMicPermission: Boolean
): List<PlainFinding> {
    val findings = mutableListOf<PlainFinding>()

    // The permission check runs before the account check, so a missing microphone grant is still
    // reported on an unconfigured device.
    if (!hasMicPermission) {
        findings.add(PlainFinding(FindingSeverity.ISSUE, "Microphone permission is missing — calls cannot capture audio."))
    }

    // An unprovisioned vault ends the checks here, so registration state, RTP counters and error
    // events never produce findings until an account exists.
    if (!vaultMetadata.isProvisioned) {
        findings.add(PlainFinding(FindingSeverity.WARN, "No PBX account saved yet. Add your SIP credentials in SIP Account settings."))
        return findings // Skip the rest of checks if unconfigured
    }

    // Connection Status checks
    when (val state = registrationState) {
        is SipRegistrationState.Registered -> {
            // Only a Registered state carries transport and round-trip time. These values are read
            // from the smart-cast `state` bound by the when subject.
            findings.add(PlainFinding(FindingSeverity.OK, "Connected & registered to PBX (${state.transport.name}, ${state.roundTripMs}ms)."))
        }
        is SipRegistrationState.Registering -> {
            findings.add(PlainFinding(FindingSeverity.WARN, "Waiting for PBX reply to SIP REGISTER — if this stays stuck, check UDP vs TCP/TLS port or firewall."))
        }
        is SipRegistrationState.Error -> {
            findings.add(PlainFinding(FindingSeverity.ISSUE, "SIP connection error: ${state.message}"))
        }
        // This branch has no `is`, so it matches Offline by equality rather than by type.
        SipRegistrationState.Offline -> {
            findings.add(PlainFinding(FindingSeverity.WARN, "SIP trunk is currently offline. Tap 'Run Check' or register in Settings."))
        }
    }

    // RTP checks
    if (snapshot.lastRtpTx > 0 && snapshot.lastRtpRx == 0L) {
        // This covers the one-way audio case: packets went out but the received counter is exactly
        // zero. When nothing was sent (Tx 0), neither RTP branch adds a finding.
        findings.add(PlainFinding(FindingSeverity.WARN, "Audio sent (${snapshot.lastRtpTx} packets) but 0 packets received from PBX — check STUN/NAT or firewall UDP RTP ports."))
    } else if (snapshot.lastRtpTx > 0 && snapshot.lastRtpRx > 0) {
        // Both counters must be positive; for example, Tx 240 and Rx 238 gives an OK line showing
        // both numbers.
        findings.add(PlainFinding(FindingSeverity.OK, "Two-way RTP audio flowing (Sent ${snapshot.lastRtpTx} / Received ${snapshot.lastRtpRx})."))
    }

    // Report the most recent error event, if any
    snapshot.events.lastOrNull { it.category == DiagnosticCategory.ERROR }?.let { lastError ->
        findings.add(PlainFinding(FindingSeverity.ISSUE, "Latest error: ${lastError.title} (${lastError.detail})"))
    }

    // Search for the error runs from the end of the event list, so only the last ERROR-category
    // event is reported, even if there are several.
    return findings
}

/**
 * Keeps only the selected filter as its own state; everything else is read from parameters and
 * recomputed when those change. Clipboard and share actions use the composition's Context.
 */
@Composable
fun DiagnosticsScreen(
    snapshot: DiagnosticSnapshot,
    recentCallLogs: List<CallLogEntity>,
    vaultMetadata: VaultMetadata,
    registrationState: SipRegistrationState,
    hasMicPermission: Boolean,
    hasNotifPermission: Boolean,
    onRunSelfCheck: () -> Unit,
    onClearDiagnostics: () -> Unit,
    onBuildShareableReport: () -> String,
    onShowMessage: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Used by the copy action to reach the clipboard service and by the share action to start the
    // chooser activity.
    val context = LocalContext.current
    // The palette that colors severity icons, the jitter series and event items.
    val pulseColors = LocalPulseColors.current
    // Held with remember, so the choice survives recomposition but resets to ALL when the
    // composable leaves composition or the activity is recreated.
    var selectedFilter by remember { mutableStateOf(DiagFilter.ALL) }

    // Run Plain-English Findings
    val plainFindings = remember(snapshot, vaultMetadata, registrationState, hasMicPermission) {
        // Recomputed only when one of the four keys changes; any other parameter changing does not
        // rebuild the findings.
        buildPlainEnglishFindings(snapshot, vaultMetadata, registrationState, hasMicPermission)
    }

    // Event list narrowed to the selected filter category
    val filteredEvents = remember(snapshot.events, selectedFilter) {
        // Re-filtered only when the events list or the selected filter changes, compared by
        // equality through remember's keys.
        val events = snapshot.events
        // A filter whose category is null passes every event; any other filter keeps only events
        // of that exact category.
        val filtered = if (selectedFilter.category != null) {
            events.filter { it.category == selectedFilter.category }
        } else {
            events
        }
        // asReversed returns a reversed view over the list rather than a new one, so the last
        // recorded event is drawn first. For example, [a, b, c] under ALL shows c, b, a.
        filtered.asReversed() // Newest entries at top
    }

    // The column is capped at 720dp and centred at the top, so wide screens do not stretch the
    // cards edge to edge.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The item order is the graph card, the findings card, the telemetry card, the filter chip
        // row, then either the empty placeholder or one item per event.
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxSize()
        ) {
            // Historical quality Canvas graph
            item {
                // Receives the whole call log list; the card itself picks which calls have
                // measurements to chart.
                HistoricalCallQualityGraphCard(recentCallLogs)
            }

            // Plain-English findings with run, copy, share and clear actions
            item {
                // Shows the precomputed findings followed by a row of run, copy, share and clear
                // actions.
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainer
                    ),
                    shape = MaterialTheme.shapes.large,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text(
                            text = "Plain-English Connection Check",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )

                        // Findings list
                        plainFindings.forEach { finding ->
                            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Each severity maps to exactly one icon. OK, WARN and ISSUE are
                                // the three cases handled in both whens.
                                val icon = when (finding.severity) {
                                    FindingSeverity.OK -> Icons.Default.CheckCircle
                                    FindingSeverity.WARN -> Icons.Default.WarningAmber
                                    FindingSeverity.ISSUE -> Icons.Default.ErrorOutline
                                }
                                // The severity colors come from the pulse palette rather than the
                                // Material scheme, matching the colors used elsewhere for
                                // registered, ringing and hangup.
                                val iconColor = when (finding.severity) {
                                    FindingSeverity.OK -> pulseColors.registered
                                    FindingSeverity.WARN -> pulseColors.ringing
                                    FindingSeverity.ISSUE -> pulseColors.hangup
                                }
                                // The message text next to the icon carries the meaning, so the
                                // icon has no content description.
                                Icon(
                                    imageVector = icon,
                                    contentDescription = null,
                                    modifier = Modifier.padding(top = 2.dp).size(18.dp),
                                    tint = iconColor
                                )
                                Text(
                                    text = finding.message,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurface
                                )
                            }
                        }

                        HorizontalDivider()

                        // Run and Copy share the leftover width equally through weight(1f), while
                        // Share and the clear icon take only their own size.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // 1. Run self-check
                            Button(
                                onClick = onRunSelfCheck,
                                modifier = Modifier.weight(1f).testTag("diag_run_check_button"),
                                content = DiagnosticsScreenSingletons.runCheckButtonContent
                            )

                            // 2. Copy diagnostics button
                            OutlinedButton(
                                onClick = {
                                    val report = onBuildShareableReport()
                                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    clipboard.setPrimaryClip(ClipData.newPlainText("PulseSIP Diagnostics", report))
                                    onShowMessage("Diagnostic report copied! Paste it to share.")
                                },
                                modifier = Modifier.weight(1f).testTag("diag_copy_report_button"),
                                content = DiagnosticsScreenSingletons.copyButtonContent
                            )

                            // 3. Share button
                            OutlinedButton(
                                onClick = {
                                    val report = onBuildShareableReport()
                                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                        // The text/plain type lets the chooser offer apps that
                                        // accept plain text.
                                        type = "text/plain"
                                        // The subject is set separately from the body for apps
                                        // that use it, such as mail clients.
                                        putExtra(Intent.EXTRA_SUBJECT, "PulseSIP Diagnostic Report")
                                        // The report comes from onBuildShareableReport at click
                                        // time, so it reflects the diagnostics as they are at that
                                        // moment.
                                        putExtra(Intent.EXTRA_TEXT, report)
                                    }
                                    context.startActivity(Intent.createChooser(shareIntent, "Share PulseSIP Report"))
                                },
                                modifier = Modifier.testTag("diag_share_report_button"),
                                content = DiagnosticsScreenSingletons.shareButtonContent
                            )

                            // Quick Clean trace
                            IconButton(
                                onClick = onClearDiagnostics,
                                modifier = Modifier.testTag("diag_clear_button"),
                                content = DiagnosticsScreenSingletons.clearLogsIcon
                            )
                        }
                    }
                }
            }

            // Live local stats
            item {
                // Shows raw snapshot fields, one label and value per row, with no formatting
                // beyond the RTP counters.
                Card(
                    shape = MaterialTheme.shapes.medium,
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerLow
                    ),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            text = "Live Network, RTP & Audio Telemetry",
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Each value is shown exactly as the snapshot holds it, so an empty string
                        // appears as a blank value column.
                        TelemetryRow("Phone Local IP", snapshot.localIp)
                        TelemetryRow("SIP NAT (Via rport)", snapshot.natMappedSipEndpoint)
                        TelemetryRow("STUN RTP Endpoint", snapshot.stunMappedRtpEndpoint)
                        TelemetryRow("Last Local SDP", snapshot.lastLocalSdpTarget)
                        TelemetryRow("Last Remote SDP", snapshot.lastRemoteSdpTarget)
                        // The two RTP counters are joined into one row; they are the same numbers
                        // that drive the RTP findings above.
                        TelemetryRow("RTP Packets", "Sent ${snapshot.lastRtpTx} · Received ${snapshot.lastRtpRx}")
                        TelemetryRow("Audio Mode", snapshot.audioModeLabel)
                        TelemetryRow("Comm Device", snapshot.activeCommDevice)
                        TelemetryRow("Telecom Route", snapshot.telecomEndpointLabel)
                        TelemetryRow("Last SIP Line", snapshot.lastSipStatus)
                        TelemetryRow("OPTIONS Keep-Alive", snapshot.lastOptionsStatus)
                        TelemetryRow("Last Call End", snapshot.lastCallTeardownReason)
                    }
                }
            }

            item {
                // A horizontally scrolling chip row nested inside a LazyColumn item; it scrolls on
                // the other axis, so it does not conflict with the outer list.
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One chip per DiagFilter entry, in declaration order. Selecting a chip writes
                    // selectedFilter, which changes a remember key and re-filters the events.
                    items(DiagFilter.entries) { filter ->
                        DiagnosticFilterChip(filter, selectedFilter) { selectedFilter = it }
                    }
                }
            }

            // The placeholder item appears whenever the current filter leaves no events, including
            // when the snapshot has none at all.
            if (filteredEvents.isEmpty()) {
                item(content = DiagnosticsScreenSingletons.emptyEventsItem)
            } else {
                // Keying by id keeps each row's identity stable as new events are inserted at the
                // top. Ids must be unique within the list, or LazyColumn rejects the duplicate key
                // at runtime.
                items(filteredEvents, key = { it.id }) { event ->
                    DiagnosticEventItem(event, pulseColors)
                }
            }
        }
    }
}

/**
 * Historical quality graph rendered as a Canvas line chart
 * tracking Latency (ms) and Jitter (ms) across recent SIP call history.
 */
@Composable
fun HistoricalCallQualityGraphCard(callLogs: List<CallLogEntity>, modifier: Modifier = Modifier) {
    // Only the ringing color is taken from this palette, for the jitter series.
    val pulseColors = LocalPulseColors.current
    
    // Select calls with measured stats (latency or jitter > 0), up to 12 samples, oldest first
    val measuredCalls = remember(callLogs) {
        // A call is kept if either its latency or its jitter is above zero. take(12) keeps the
        // first twelve matches in the order given, and reversed flips them, so the first log entry
        // becomes the rightmost point.
        callLogs.filter { it.avgLatencyMs > 0 || it.avgJitterMs > 0f }.take(12).reversed()
    }

    // Derived themeColors
    val latencyColor = MaterialTheme.colorScheme.primary
    // Latency uses the theme primary color and jitter uses the palette's ringing color; the same
    // two colors are reused for the dots and the legend.
    val jitterColor = pulseColors.ringing
    // The grid lines use the outline color at 30% alpha so they stay behind the data lines.
    val axisColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)

    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer
        ),
        shape = MaterialTheme.shapes.large,
        modifier = modifier.fillMaxWidth().testTag("historical_quality_trend_graph")
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Default.Timeline, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Column {
                    Text(
                        text = "Call Quality Trends (Latency & Jitter)",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // The subtitle switches between a prompt and a count; the count is at most
                    // twelve because of take(12).
                    Text(
                        text = if (measuredCalls.isEmpty()) "Complete calls to chart historical latency & jitter trends"
                               else "Last ${measuredCalls.size} measured SIP calls",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // With no measured calls there is no chart, so the division by globalMax below only
            // ever runs with at least one sample.
            if (measuredCalls.isEmpty()) {
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surface,
                    modifier = Modifier.fillMaxWidth(),
                    content = DiagnosticsScreenSingletons.noSamplesText
                )
            } else {
                // IMPLEMENTATION OF CANVAS LINE/GRID CHART
                val latencyValues = measuredCalls.map { it.avgLatencyMs }
                // Jitter is widened to Double so both value lists can be averaged with the same
                // average() call.
                val jitterValues = measuredCalls.map { it.avgJitterMs.toDouble() }
                
                // Cached per sample set so the scale does not change between recompositions unless
                // the calls change.
                val globalMax = remember(measuredCalls) {
                    // The peak is taken across both series, so latency and jitter share one
                    // vertical scale.
                    val peak = measuredCalls.maxOf { max(it.avgLatencyMs.toFloat(), it.avgJitterMs) }
                    // Adds 15% headroom above the peak, with a floor of 60ms. A 120ms peak gives
                    // 138, while a 40ms peak gives 46 and is raised to 60.
                    max(60f, peak * 1.15f)
                }

                // Everything inside this lambda is measured in pixels, not dp, so the paddings and
                // stroke widths below are raw pixel values.
                Canvas(modifier = Modifier.fillMaxWidth().height(165.dp)) {
                    val paddingLeft = 18f
                    val paddingRight = 18f
                    val paddingTop = 14f
                    val paddingBottom = 14f

                    // The drawable width and height are kept at 1 or more so a very small canvas
                    // cannot produce zero or negative plot sizes.
                    val drawWidth = (size.width - paddingLeft - paddingRight).coerceAtLeast(1f)
                    val drawHeight = (size.height - paddingTop - paddingBottom).coerceAtLeast(1f)

                    // draw horizontal grid lines
                    val gridSteps = listOf(0.25f, 0.50f, 0.75f, 1.0f)
                    // Grid lines are drawn at 25, 50, 75 and 100% of the plot height above the
                    // bottom padding; no line is drawn at zero.
                    gridSteps.forEach { step ->
                        val y = size.height - paddingBottom - (drawHeight * step)
                        drawLine(
                            color = axisColor,
                            start = Offset(paddingLeft, y),
                            end = Offset(size.width - paddingRight, y),
                            strokeWidth = 1.5f
                        )
                    }

                    // draw curves
                    val latencyPath = Path()
                    val jitterPath = Path()

                    // Used as the divisor when spreading points across the width; with one sample
                    // it stays at 1 instead of 0. With 12 samples it is 11, so index 0 sits at
                    // paddingLeft and index 11 at paddingLeft + drawWidth.
                    val safeSize = max(1, measuredCalls.size - 1)

                    // The first pass only builds the two paths; the dots are drawn in a second
                    // pass after the lines, so they sit on top.
                    measuredCalls.forEachIndexed { index, call ->
                        val xPos = if (measuredCalls.size == 1) size.width / 2f 
                                   else paddingLeft + (index.toFloat() / safeSize) * drawWidth
                        
                        // The value is divided by globalMax and clamped to 0..1, then measured up
                        // from the bottom padding. With globalMax 138 and latency 69, the ratio is
                        // 0.5, so the point sits half the plot height above the bottom.
                        val latY = size.height - paddingBottom - (call.avgLatencyMs.toFloat() / globalMax).coerceIn(0f, 1f) * drawHeight
                        val jitY = size.height - paddingBottom - (call.avgJitterMs / globalMax).coerceIn(0f, 1f) * drawHeight

                        // The first sample starts each path with moveTo; later samples connect to
                        // it with lineTo.
                        if (index == 0) {
                            latencyPath.moveTo(xPos, latY)
                            jitterPath.moveTo(xPos, jitY)
                        } else {
                            latencyPath.lineTo(xPos, latY)
                            jitterPath.lineTo(xPos, jitY)
                        }
                    }

                    // draw latency and jitter lines
                    if (measuredCalls.size > 1) {
                        // Lines are stroked only when there are two or more samples; a single
                        // sample shows as lone dots centred horizontally.
                        drawPath(
                            path = latencyPath,
                            color = latencyColor,
                            style = Stroke(width = 6f, cap = StrokeCap.Round)
                        )
                        drawPath(
                            path = jitterPath,
                            color = jitterColor,
                            style = Stroke(width = 5f, cap = StrokeCap.Round)
                        )
                    }

                    // draw points
                    measuredCalls.forEachIndexed { index, call ->
                        val xPos = if (measuredCalls.size == 1) size.width / 2f 
                                   else paddingLeft + (index.toFloat() / safeSize) * drawWidth
                        // These coordinates repeat the mapping from the first loop, so any change
                        // to the x or y formulas must be made in both loops or the dots will drift
                        // off the lines.
                        val latY = size.height - paddingBottom - (call.avgLatencyMs.toFloat() / globalMax).coerceIn(0f, 1f) * drawHeight
                        val jitY = size.height - paddingBottom - (call.avgJitterMs / globalMax).coerceIn(0f, 1f) * drawHeight

                        // The latency dot is drawn first and the slightly smaller jitter dot after
                        // it, so jitter shows on top where the two overlap.
                        drawCircle(color = latencyColor, radius = 8f, center = Offset(xPos, latY))
                        drawCircle(color = jitterColor, radius = 7f, center = Offset(xPos, jitY))
                    }
                }

                // Summary Stat Row
                val avgLat = latencyValues.average().toInt()
                // Both averages run over every measured call, including calls where that one
                // metric is zero. For example, latencies [80, 0] give an average of 40.
                val avgJit = jitterValues.average()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // LegendDot Latency
                    LegendDot(label = "Latency (avg ${avgLat}ms)", color = latencyColor)
                    // The format uses the default locale, so the decimal separator can be a comma
                    // on some devices.
                    LegendDot(label = "Jitter (avg ${"%.1f".format(avgJit)}ms)", color = jitterColor)
                    // The scale label truncates globalMax; 138.0 shows as 0–138ms.
                    Text(
                        text = "Scale 0–${globalMax.toInt()}ms",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

/**
 * A 10dp filled circle in the series color followed by its label, used to build the chart legend.
 */
@Composable
private fun LegendDot(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The Surface supplies the circular fill itself, so it is given empty content.
        Surface(
            color = color,
            shape = CircleShape,
            modifier = Modifier.size(10.dp),
            content = DiagnosticsScreenSingletons.emptyContent
        )
        Text(label, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Medium)
    }
}

/**
 * Lays out one telemetry line. The label column has a fixed width so every value starts at the
 * same x position.
 */
@Composable
private fun TelemetryRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // The 136dp label width is fixed, so longer labels wrap inside it instead of pushing the
        // value column.
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.width(136.dp)
        )
        // The value takes the remaining width through weight(1f) and wraps onto more lines when it
        // is long, such as an SDP target or a status line.
        Text(
            text = value,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f)
        )
    }
}
