/*
 * Sets up the process on launch. It builds the AppContainer, registers the phone account, starts
 * battery monitoring, links SIP registration changes to widget refreshes and schedules periodic
 * entitlement sync. A process-foreground observer re-syncs the entitlement when allowed and pushes
 * the result into the SIP engine. A one-shot launch coroutine starts the standby service for
 * signed-in, provisioned pro users.
 */
package com.example

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.example.entitlement.EntitlementSyncWorker
import com.example.widget.QuickDialWidgetProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PulseSipApplication : Application() {
    /**
     * Assigned in onCreate; reading it earlier throws, and the private setter keeps other classes
     * from replacing it.
     */
    lateinit var container: AppContainer
        private set

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or the other coroutines.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Must run first, since every following step reads from the container.
        container = AppContainer(this)
        registerActivityLifecycleCallbacks(container.lifecycleTracker)
        container.telecomController.ensurePhoneAccountRegistered()
        container.batteryPowerMonitor.startMonitoring()
        container.sipEngine.onRegistrationStateChangedForWidget = {
            QuickDialWidgetProvider.notifyDataChanged(this)
        }
        EntitlementSyncWorker.schedulePeriodicSync(this)

        // On every return to the foreground, refresh the entitlement if the sync window has elapsed.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                if (event != Lifecycle.Event.ON_START) return@LifecycleEventObserver
                // The observer runs on the main thread, so the flow reads and vault decryption
                // move to appScope.
                appScope.launch {
                    val settings = container.appSettingsPreferences.settingsFlow.first()
                    // A decryption failure becomes null, so the sync is skipped rather than
                    // crashing the coroutine.
                    val creds = runCatching { container.vault.decryptForSession() }.getOrNull()
                    if (!settings.isSessionAuthenticated || creds == null || !creds.isValidForRegistration()) return@launch
                    // A null result skips the engine update.
                    val syncRes = container.entitlementManager.syncIfForegroundWindowElapsed(creds.sipDomain, creds.sipUsername) ?: return@launch
                    container.sipEngine.onEntitlementUpdated(syncRes.isPro)
                }
            }
        )
        // Start the background standby service at launch for signed-in, provisioned pro users.
        appScope.launch {
            val settings = container.appSettingsPreferences.settingsFlow.first()
            val vaultMeta = container.vault.vaultMetadataFlow.first()
            // first() takes a single snapshot, so signing in later does not rerun this check.
            if (!settings.isSessionAuthenticated || !vaultMeta.isProvisioned) return@launch
            // Uses the current cached value, without waiting for any sync.
            val pro = container.entitlementManager.isPro.value
            if (pro) container.sipEngine.startBackgroundStandbyService()
        }
    }
}
