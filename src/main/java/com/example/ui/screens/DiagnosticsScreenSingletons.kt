/*
 * Holds the diagnostics screen's button contents, icon and empty-state placeholders as composable
 * lambdas stored in vals on a singleton, so each lambda is created once and callers get the same
 * instance every time. The RowScope lambdas fit button-style row slots, and the LazyItemScope one
 * fits a lazy list item. The empty-events list item passes the empty-events text lambda straight
 * in as its Surface content, so editing that text changes both. Colors, shapes and typography are
 * read from MaterialTheme each time a lambda composes, so they follow whatever theme is active.
 * Icons that sit next to a Text label use a null contentDescription, because the label already
 * names the action, while the text-less share and clear icons carry their own descriptions.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Shared, state-free composable lambdas used by the diagnostics screen.
internal object DiagnosticsScreenSingletons {

  // Content of the "Run Check" button.
  internal val runCheckButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("Run Check", maxLines = 1, overflow = TextOverflow.Ellipsis)
  }

  // Content of the "Copy" button.
  internal val copyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("Copy", maxLines = 1)
  }

  // Content of the share button.
  internal val shareButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Share, contentDescription = "Share diagnostic report", modifier = Modifier.size(16.dp))
  }

  // Icon of the clear-logs button.
  internal val clearLogsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.DeleteSweep, contentDescription = "Clear diagnostic logs")
  }

  // Placeholder text shown when the event list is empty.
  internal val emptyEventsText: @Composable () -> Unit = {
    Text(
      "No events yet. Tap Run Check or place a call.",
      modifier = Modifier.padding(16.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium
    )
  }

  // List item wrapping the empty-events placeholder in a surface.
  internal val emptyEventsItem: @Composable LazyItemScope.() -> Unit = {
    Surface(
      modifier = Modifier.fillMaxWidth(),
      shape = MaterialTheme.shapes.medium,
      color = MaterialTheme.colorScheme.surfaceContainerLow,
      content = emptyEventsText
    )
  }

  // Placeholder text shown when there are no latency samples.
  internal val noSamplesText: @Composable () -> Unit = {
    Text(
      "No samples yet. Place a call to record latency and jitter.",
      modifier = Modifier.padding(14.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall
    )
  }

  /**
   * Emits nothing, so it can fill a composable slot that must be given an argument but should draw
   * no UI. Because it is one stored instance, every caller passes the identical reference.
   */
  internal val emptyContent: @Composable () -> Unit = {}
}
