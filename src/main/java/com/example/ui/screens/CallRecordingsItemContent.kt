/*
 * Renders one call-recording row and drives playback state that the caller owns and shares across
 * rows: one MediaPlayer in playerRef, plus isPlaying, playingId, currentPosMs and durationMs. The
 * play button either pauses the loaded player or releases it and builds a fresh one for this file.
 * The delete button tears down playback when this row is current, then hands the entity to
 * onDeleteRecording. The progress panel reads the position and duration states to draw a seekable
 * slider and mm:ss labels. Here currentPosMs is only ever reset to 0, never advanced, so the
 * slider moves only as far as other code writes it.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.example.data.local.CallRecordingEntity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Card content for a single call recording: title, metadata, play/export/delete actions
 * and, for the current recording, a playback progress panel.
 */
@Composable
internal fun ColumnScope.CallRecordingsItemContent(
    isCurrent: Boolean,
    rec: CallRecordingEntity,
    dateFormatter: SimpleDateFormat,
    sizeKb: Long,
    fileExists: Boolean,
    context: Context,
    onDeleteRecording: (CallRecordingEntity) -> Unit,
    playerRef: MutableState<MediaPlayer?>,
    isPlaying: MutableState<Boolean>,
    playingId: MutableLongState,
    currentPosMs: MutableIntState,
    durationMs: MutableIntState
) {
    Column(modifier = Modifier.padding(14.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Weight 1 takes the leftover width, so the button row stays pinned to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // A name that is empty or only whitespace falls back to the phone number.
                Text(
                    text = rec.remoteName.takeIf { it.isNotBlank() } ?: rec.remoteNumber,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                // For example, 42 seconds and a sizeKb of 310 give "<date> · 42s · 310KB WAV". The
                // size arrives precomputed from the caller.
                Text(
                    text = dateFormatter.format(Date(rec.startedAtEpochMs)) + " · " + rec.durationSeconds + "s · " + sizeKb + "KB WAV",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Play and export appear only when the file exists. Delete sits outside this
                // check, so entries whose file is gone can still be removed.
                if (fileExists) {
                    FilledTonalIconButton(
                        onClick = {
                            if (isCurrent && isPlaying.value) {
                                // Pausing keeps the player loaded, but the next press takes the
                                // else branch, which discards it and plays this file again from
                                // position 0.
                                try {
                                    playerRef.value?.pause()
                                } catch (_: Exception) {
                                }
                                isPlaying.value = false
                            } else {
                                try {
                                    // Any earlier player is released first, whether another
                                    // recording's or this one paused, so at most one MediaPlayer
                                    // is held. Exceptions from a player in a bad state are
                                    // swallowed.
                                    playerRef.value?.release()
                                } catch (_: Exception) {
                                }
                                playerRef.value = null
                                isPlaying.value = false
                                val mp = MediaPlayer()
                                try {
                                    mp.setDataSource(rec.filePath)
                                    // prepare() is synchronous, so the click handler blocks until
                                    // the file is decoded enough to play.
                                    mp.prepare()
                                    // On natural end, playback state returns to idle, and -1
                                    // clears the current-row id. The listener does not release the
                                    // player.
                                    mp.setOnCompletionListener {
                                        isPlaying.value = false
                                        currentPosMs.intValue = 0
                                        playingId.longValue = -1L
                                    }
                                    mp.start()
                                    // Shared state is published only after start() succeeds. If
                                    // setDataSource, prepare or start throws, playerRef stays null
                                    // and isPlaying stays false.
                                    playerRef.value = mp
                                    playingId.longValue = rec.id
                                    durationMs.intValue = mp.duration
                                    isPlaying.value = true
                                } catch (_: Exception) {
                                    // The half-built player is released so its native resources
                                    // are not leaked, and the user sees a short toast instead.
                                    mp.release()
                                    Toast.makeText(context, "Can't play this recording", Toast.LENGTH_SHORT).show()
                                }
                            }
                        },
                        modifier = Modifier.testTag("play_recording_" + rec.id)
                    ) {
                        Icon(
                            imageVector = if (isCurrent && isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (isCurrent && isPlaying.value) "Pause" else "Play"
                        )
                    }
                    IconButton(
                        onClick = {
                            try {
                                // The authority must match a FileProvider declared as packageName
                                // + ".provider". getUriForFile throws if the path is outside that
                                // provider's configured paths, and the catch below then silently
                                // does nothing.
                                val uri = FileProvider.getUriForFile(
                                    context,
                                    context.packageName + ".provider",
                                    File(rec.filePath)
                                )
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    type = "audio/wav"
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    // The grant lets whichever app the user picks read the content
                                    // URI without holding storage permission.
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                // NEW_TASK is added because context is not guaranteed to be an
                                // Activity, and starting an activity from a non-Activity context
                                // requires it.
                                context.startActivity(Intent.createChooser(intent, "Export recording").addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                ))
                            } catch (_: Exception) {
                            }
                        }
                    ) {
                        Icon(imageVector = Icons.Filled.Share, contentDescription = "Export")
                    }
                }
                IconButton(
                    onClick = {
                        // Stop playback first if this recording is the one loaded in the player
                        if (isCurrent) {
                            try {
                                playerRef.value?.release()
                            } catch (_: Exception) {
                            }
                            // Every shared playback field is cleared so no row is treated as
                            // current and the progress panel resets before the entity is deleted.
                            playerRef.value = null
                            isPlaying.value = false
                            playingId.longValue = -1L
                            currentPosMs.intValue = 0
                        }
                        onDeleteRecording(rec)
                    }
                ) {
                    Icon(imageVector = Icons.Filled.Delete, contentDescription = "Delete")
                }
            }
        }
        // Only the row currently loaded in the player shows the progress panel.
        if (isCurrent) {
            // Playback progress
            Spacer(modifier = Modifier.height(6.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.surface
            ) {
                Column(modifier = Modifier.padding(10.dp)) {
                    val current = currentPosMs.intValue
                    // A duration of 0 or less, such as an unknown length, is replaced by 1 to
                    // avoid dividing by zero. With position 0 the slider then sits at 0.
                    val dur = durationMs.intValue.takeIf { v -> v > 0 } ?: 1
                    // The slider works in fractions from 0 to 1. For example, with a duration of
                    // 90000 ms, dragging to 0.5 seeks to 45000 ms. Seeking is skipped when there
                    // is no player or the real duration is not positive.
                    Slider(
                        value = (current.toFloat() / dur).coerceIn(0f, 1f),
                        modifier = Modifier.fillMaxWidth(),
                        valueRange = 0f..1f,
                        onValueChange = { v ->
                            val p = playerRef.value
                            val d = durationMs.intValue
                            if (p != null && d > 0)
                                try { p.seekTo((v * d).toInt()) } catch (_: Exception) {}
                        }
                    )
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // Milliseconds become m:ss with integer division. For example, 75500 ms
                        // gives 75 s, shown as "1:15".
                        Text(
                            text = "${current / 1000 / 60}:${"%02d".format((current / 1000) % 60)}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // The total uses the raw duration, so an unset or zero duration shows
                        // "0:00" rather than the 1 ms guard used by the slider.
                        Text(
                            text = "${durationMs.intValue / 1000 / 60}:${"%02d".format((durationMs.intValue / 1000) % 60)}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}
