/*
 * Shows and flips a Do-Not-Disturb flag kept in the app's settings preferences through a Quick
 * Settings tile. When the tile starts listening, it reads the first value from the settings flow
 * on an IO coroutine and draws the tile. A click reads that value, writes its negation back and
 * redraws the tile with the new value. All of this work runs in one shared scope that onDestroy
 * cancels. Other code can call requestTileSync so the system rebinds the tile and it reloads its
 * state.
 */
package com.example.service

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.example.PulseSipApplication
import com.example.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Quick Settings tile that toggles Do-Not-Disturb (reported as "486 Busy"). */
class DndQuickTileService : TileService() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later launches.
     */
    private val tileScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartListening() {
        super.onStartListening()
        tileScope.launch {
            // Any other Application type ends the coroutine without touching the tile.
            val container = (applicationContext as? PulseSipApplication)?.container ?: return@launch
            val prefs = container.appSettingsPreferences
            // Only the first emission is read, and a failed read shows the tile as off.
            val enabled = runCatching { prefs.settingsFlow.first().dndEnabled }.getOrDefault(false)
            updateTileUi(enabled)
        }
    }

    override fun onClick() {
        super.onClick()
        val performToggle = {
            tileScope.launch {
                val container = (applicationContext as? PulseSipApplication)?.container ?: return@launch
                val prefs = container.appSettingsPreferences
                // A failed read counts as false, so the toggle then writes true.
                val current = runCatching { prefs.settingsFlow.first().dndEnabled }.getOrDefault(false)
                val next = !current
                prefs.setDndEnabled(next)
                updateTileUi(next)
            }
        }
        // On the lock screen, the toggle waits until the user unlocks.
        if (isLocked) {
            unlockAndRun { performToggle() }
        } else {
            performToggle()
        }
    }

    fun updateTileUi(dndEnabled: Boolean) {
        // qsTile is null while the tile isn't bound, and then nothing is drawn.
        val tile = qsTile ?: return
        tile.label = getString(R.string.qs_tile_dnd_label)
        tile.state = if (dndEnabled) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        // The subtitle property needs API 29 (Q) or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = if (dndEnabled) "486 Busy" else "Available"
        }
        runCatching { tile.updateTile() }
    }

    override fun onDestroy() {
        tileScope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * The system responds by binding the tile and calling onStartListening, which redraws it
         * from preferences; errors are ignored.
         */
        fun requestTileSync(context: Context) {
            runCatching {
                TileService.requestListeningState(
                    context.applicationContext,
                    ComponentName(context.applicationContext, DndQuickTileService::class.java)
                )
            }
        }
    }
}
