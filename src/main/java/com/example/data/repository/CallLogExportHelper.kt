/*
 * Narrows a list of call logs by category, date window and free-text query, renders logs as CSV or
 * indented JSON, and hands a written file to the system share sheet. shareExportedLogs picks
 * formatCsv or formatJson by format and writes the text to an exports folder under the app cache.
 * It then wraps the file in a FileProvider URI for an ACTION_SEND chooser. Both formatters print
 * start times in UTC with the US locale, so their output does not change with device settings. The
 * object keeps no mutable state, so its methods need no call order.
 */
package com.example.data.repository

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.example.data.local.CallLogEntity
import com.example.data.local.CallRecordingEntity
import com.example.domain.model.CallDirection
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Client-side filtering, CSV/JSON serialization and sharing of call logs. */
object CallLogExportHelper {
    /**
     * Milliseconds in 24 hours (86,400,000); the 7- and 30-day windows are rolling multiples of
     * it, not calendar days.
     */
    private const val DAY_MS = 24L * 60L * 60L * 1_000L

    /**
     * Applies three filters in turn: category, then start-time window, then query. Each step only
     * drops entries, so the result keeps the input order; nowEpochMs defaults to the system clock
     * but can be passed explicitly.
     */
    fun filterLogs(
        logs: List<CallLogEntity>,
        recordingsByLogId: Map<String, List<CallRecordingEntity>>,
        filter: CallLogFilter,
        dateRange: CallDateRangeFilter,
        query: String,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): List<CallLogEntity> {
        val base =
            when (filter) {
                CallLogFilter.ALL -> logs
                // Answered means status COMPLETED in any letter case with a positive duration, so
                // a completed zero-second call is left out.
                CallLogFilter.ANSWERED -> logs.filter { it.status.equals("COMPLETED", ignoreCase = true) && it.durationSeconds > 0 }
                // A log with no entry in the map, or with an empty list, counts as unrecorded.
                CallLogFilter.RECORDED -> logs.filter { recordingsByLogId[it.id].orEmpty().isNotEmpty() }
                CallLogFilter.INBOUND -> logs.filter { it.directionEnum() == CallDirection.INBOUND }
                CallLogFilter.OUTBOUND -> logs.filter { it.directionEnum() == CallDirection.OUTBOUND }
                CallLogFilter.MISSED -> logs.filter { it.directionEnum() == CallDirection.MISSED }
            }
        val minStarted =
            when (dateRange) {
                CallDateRangeFilter.ANY -> Long.MIN_VALUE
                // TODAY starts at local midnight, while the other windows count back from now;
                // e.g. SEVEN_DAYS with now = 1,000,000,000 keeps logs started at or after
                // 395,200,000.
                CallDateRangeFilter.TODAY -> startOfDayEpochMs(nowEpochMs)
                CallDateRangeFilter.SEVEN_DAYS -> nowEpochMs - DAY_MS * 7
                CallDateRangeFilter.THIRTY_DAYS -> nowEpochMs - DAY_MS * 30
            }
        // ANY skips the comparison entirely, so its Long.MIN_VALUE bound is never applied.
        val rangeFiltered =
            if (dateRange == CallDateRangeFilter.ANY) {
                base
            } else {
                base.filter { it.startedAtEpochMs >= minStarted }
            }
        // A blank or whitespace-only query returns the range result unchanged; otherwise a log
        // matches if the trimmed text occurs, ignoring case, in any of the four caller fields.
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return rangeFiltered
        return rangeFiltered.filter {
            it.remoteDisplayName.contains(trimmed, ignoreCase = true) ||
                it.remoteUri.contains(trimmed, ignoreCase = true) ||
                it.paiCnam.contains(trimmed, ignoreCase = true) ||
                it.paiHeaderRaw.contains(trimmed, ignoreCase = true)
        }
    }

    fun formatCsv(logs: List<CallLogEntity>): String {
        // UTC and Locale.US keep the timestamp text independent of the device's zone and language.
        val iso =
            ThreadLocal.withInitial {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            }.get()!!
        val sb = StringBuilder()
        // The header's eleven columns line up one-to-one with the eleven values built for each row
        // below.
        sb.append("id,caller_name,remote_uri,direction,status,started_at_utc,duration_seconds,codec,sip_domain,avg_latency_ms,avg_jitter_ms\n")
        for (log in logs) {
            // The caller column prefers the PAI caller name and falls back to the display name
            // when that is blank.
            val caller = log.paiCnam.ifBlank { log.remoteDisplayName }
            // Every value goes through escapeCsvCell, and jitter is printed with one decimal in
            // Locale.US so a comma decimal separator cannot split the column, e.g. 3.46 becomes
            // 3.5.
            sb.appendLine(
                listOf(
                    log.id,
                    caller,
                    log.remoteUri,
                    log.direction,
                    log.status,
                    iso.format(Date(log.startedAtEpochMs)),
                    log.durationSeconds.toString(),
                    log.codec,
                    log.sipDomain,
                    log.avgLatencyMs.toString(),
                    String.format(Locale.US, "%.1f", log.avgJitterMs),
                ).joinToString(",") { escapeCsvCell(it) },
            )
        }
        return sb.toString()
    }

    @Throws(JSONException::class)
    fun formatJson(logs: List<CallLogEntity>): String {
        val iso =
            ThreadLocal.withInitial {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            }.get()!!
        val array = JSONArray()
        for (log in logs) {
            // Each object carries the start time both as the UTC string and as raw epoch
            // milliseconds.
            array.put(
                JSONObject().apply {
                    put("id", log.id)
                    put("callerName", log.paiCnam.ifBlank { log.remoteDisplayName })
                    put("remoteUri", log.remoteUri)
                    put("direction", log.direction)
                    put("status", log.status)
                    put("startedAtUtc", iso.format(Date(log.startedAtEpochMs)))
                    put("startedAtEpochMs", log.startedAtEpochMs)
                    put("durationSeconds", log.durationSeconds)
                    put("codec", log.codec)
                    put("sipDomain", log.sipDomain)
                    put("avgLatencyMs", log.avgLatencyMs)
                    put("avgJitterMs", log.avgJitterMs)
                },
            )
        }
        // toString(2) pretty-prints the array with two-space indentation.
        return array.toString(2)
    }

    /**
     * Any exception from pruning, writing, URI creation or launching the chooser becomes a failed
     * Result instead of propagating.
     */
    fun shareExportedLogs(
        context: Context,
        logs: List<CallLogEntity>,
        format: CallLogExportFormat,
    ): Result<Unit> =
        runCatching {
            val exportsDir = File(context.cacheDir, "exports").apply { mkdirs() }
            // Drop exports older than one hour
            val cutoff = System.currentTimeMillis() - 60L * 60L * 1_000L
            // Pruning runs before the new file is written, so the fresh export is never removed
            // here. If listFiles returns null because the folder cannot be read, pruning is
            // skipped.
            exportsDir.listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }

            // The name uses local time to the second, so two exports of the same format within one
            // second write to the same file.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val fileName = "pulsesip_logs_$timestamp.${format.extension}"
            val file = File(exportsDir, fileName)
            val body =
                when (format) {
                    CallLogExportFormat.CSV -> formatCsv(logs)
                    CallLogExportFormat.JSON -> formatJson(logs)
                }
            file.writeText(body, Charsets.UTF_8)

            // The authority must match a FileProvider declared in the manifest with a path
            // covering the exports folder; otherwise getUriForFile throws and the Result fails.
            val uri =
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file,
                )
            val subject = "PulseSIP Call Logs ($timestamp)"
            val send =
                Intent(Intent.ACTION_SEND).apply {
                    type = format.mimeType
                    putExtra(Intent.EXTRA_SUBJECT, subject)
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Grants the receiving app read access to the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a non-Activity context.
            val chooser =
                Intent.createChooser(
                    send,
                    format.label,
                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            context.startActivity(chooser)
        }

    /**
     * Quotes a cell only if it holds a comma, quote, CR or LF, and doubles inner quotes: He said
     * "hi", ok becomes "He said ""hi"", ok".
     */
    private fun escapeCsvCell(value: String): String {
        val needsQuotes = value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }
        if (!needsQuotes) return value
        return "\"" + value.replace("\"", "\"\"") + "\""
    }

    /**
     * Returns midnight of the day containing nowEpochMs in the device's default time zone, as
     * epoch milliseconds.
     */
    private fun startOfDayEpochMs(nowEpochMs: Long): Long =
        Calendar.getInstance().apply {
            timeInMillis = nowEpochMs
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
}
