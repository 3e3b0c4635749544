/*
 * On boot completion, starts the background standby service only when the session is
 * authenticated, the vault is provisioned with background auto-reconnect on, and the entitlement
 * reports Pro. goAsync keeps the broadcast alive while the settings and vault flows are read on
 * the IO dispatcher. finish runs in finally, even when a read or the start throws.
 */
package com.example.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.PulseSipApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BootReconnectReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val app = context.applicationContext as? PulseSipApplication ?: return
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val settings = app.container.appSettingsPreferences.settingsFlow.first()
                val meta = app.container.vault.vaultMetadataFlow.first()
                // Reads the entitlement value as it stands, without waiting for it to be loaded.
                val isPro = app.container.entitlementManager.isPro.value
                if (settings.isSessionAuthenticated && meta.isProvisioned && meta.autoReconnectBackground && isPro) {
                    app.container.sipEngine.startBackgroundStandbyService()
                }
            } finally {
                pendingResult.finish()
            }
        }
    }
}
