package com.example.service

import android.Manifest
import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.example.PulseSipApplication
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Do Not Disturb quick-settings tile, created by Robolectric, against the app's settings store. */
@RunWith(RobolectricTestRunner::class)
class DndQuickTileServiceTest {
    private val app = RuntimeEnvironment.getApplication() as PulseSipApplication
    private val prefs = app.container.appSettingsPreferences
    private val tileService = Robolectric.setupService(DndQuickTileService::class.java)
    private val tile = tileService.qsTile

    // Settings outlive a test's application: leave Do Not Disturb off for the next test.
    @After
    fun tearDown() = runBlocking { prefs.setDndEnabled(false) }

    private fun awaitTile(dnd: Boolean, state: Int, subtitle: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            val stored = runBlocking { prefs.settingsFlow.first().dndEnabled }
            if (stored == dnd && tile.state == state && tile.subtitle == subtitle) return
            Thread.sleep(20)
        }
        assertEquals(listOf(dnd, state, subtitle), listOf(runBlocking { prefs.settingsFlow.first().dndEnabled }, tile.state, tile.subtitle))
    }

    @Test
    fun tileShowsAndTogglesDoNotDisturb() {
        // The system finds the tile by its manifest entry.
        val declared = app.packageManager.resolveService(Intent(TileService.ACTION_QS_TILE).setPackage(app.packageName), 0)!!.serviceInfo
        assertEquals(listOf(DndQuickTileService::class.java.name, Manifest.permission.BIND_QUICK_SETTINGS_TILE), listOf(declared.name, declared.permission))

        // Turned on elsewhere (the settings screen): the tile shows it when it starts listening.
        runBlocking { prefs.setDndEnabled(true) }
        tileService.onStartListening()
        awaitTile(dnd = true, state = Tile.STATE_ACTIVE, subtitle = "486 Busy")
        assertEquals("Do not disturb", tile.label)

        tileService.onClick()
        awaitTile(dnd = false, state = Tile.STATE_INACTIVE, subtitle = "Available")
        tileService.onClick()
        awaitTile(dnd = true, state = Tile.STATE_ACTIVE, subtitle = "486 Busy")
    }
}
