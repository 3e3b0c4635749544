/*
 * Refreshes entitlement in the background every 12 hours while a network is connected. Each run
 * takes the current settings, decrypts the stored credentials, and only for an authenticated
 * session with valid credentials asks the entitlement manager to verify. The resulting pro flag is
 * then pushed to the SIP engine. Every path returns success, so skipped or unchanged runs simply
 * wait for the next period. schedulePeriodicSync enqueues the work under a unique name with KEEP
 * policy.
 */
package com.example.entitlement

import android.content.Context
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.PulseSipApplication
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/**
 * Periodic background refresh of the entitlement state.
 */
class EntitlementSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Outside the expected application class the run ends as a success without doing any work.
        val app = applicationContext as? PulseSipApplication ?: return Result.success()
        val settings = app.container.appSettingsPreferences.settingsFlow.first()
        // A decryption failure becomes null and skips the run.
        val creds = runCatching { app.container.vault.decryptForSession() }.getOrNull()
        if (!settings.isSessionAuthenticated || creds == null || !creds.isValidForRegistration()) {
            return Result.success()
        }

        val manager = app.container.entitlementManager
        val outcome = manager.verifyAndRefreshEntitlement(
            sipDomain = creds.sipDomain,
            sipUsername = creds.sipUsername,
        )
        // Passes the refreshed pro flag to the SIP engine on every verified run.
        app.container.sipEngine.onEntitlementUpdated(outcome.isPro)
        return Result.success()
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "pulsesip_entitlement_periodic_sync"

        fun schedulePeriodicSync(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = PeriodicWorkRequest.Builder(
                EntitlementSyncWorker::class.java,
                12,
                TimeUnit.HOURS,
            )
                .setConstraints(constraints)
                .build()
            val appContext = context.applicationContext
            // Initialize WorkManager on demand if it has not been set up yet.
            val workManager = runCatching { WorkManager.getInstance(appContext) }.getOrElse {
                runCatching { WorkManager.initialize(appContext, Configuration.Builder().build()) }
                runCatching { WorkManager.getInstance(appContext) }.getOrNull()
            } ?: return
            // KEEP leaves any already scheduled work with this name in place and discards the new
            // request.
            workManager.enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
