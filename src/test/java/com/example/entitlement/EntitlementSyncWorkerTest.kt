/*
 * Runs the periodic entitlement sync end to end for a signed-in user with stored SIP credentials.
 * It points the API client's base URL property at a stub licence server, installs a test
 * WorkManager as the delegate and lets the application schedule its own unique periodic work. It
 * checks that the work names EntitlementSyncWorker and that the job service is declared with
 * BIND_JOB_SERVICE. It then launches the work directly and pumps the main looper until the
 * entitlement manager shows the server's refusal. tearDown removes the delegate, closes that
 * WorkManager and puts the base URL property back as it was.
 */
package com.example.entitlement

import android.Manifest
import android.content.ComponentName
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncherImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.systemjob.SystemJobService
import androidx.work.impl.close
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.example.PulseSipApplication
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipTransport
import com.example.testing.FakeAndroidKeyStore
import com.example.testing.StubServer
import com.example.testing.releaseEngine
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The periodic entitlement sync as WorkManager runs it: the application's own schedule is enqueued
 * on a WorkManager bound to this test's application (WorkManager's instance otherwise outlives a
 * test's application), then WorkManager starts the worker, which asks the refusing licence server.
 */
@RunWith(RobolectricTestRunner::class)
class EntitlementSyncWorkerTest {
    private val app = RuntimeEnvironment.getApplication() as PulseSipApplication
    /**
     * Read when the test class is constructed, before the test overrides it, so tearDown can
     * restore the earlier value or clear the property if there was none.
     */
    private val configuredBaseUrl = System.getProperty(EntitlementApiClient.BASE_URL_PROPERTY)
    private val configuration = Configuration.Builder().build()
    /**
     * Built on this test's application, with a task executor that wraps the configuration's own
     * executor.
     */
    private val workManager = TestWorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor))

    @After
    fun tearDown() {
        // Releases the engine the container created for this application.
        releaseEngine(app.container.sipEngine)
        // Removes the delegate before closing, so later requests for the WorkManager instance no
        // longer reach the closed one.
        WorkManagerImpl.setDelegate(null)
        workManager.close()
        // A null captured value means the property was unset, so it is cleared rather than set.
        configuredBaseUrl?.let { System.setProperty(EntitlementApiClient.BASE_URL_PROPERTY, it) }
            ?: System.clearProperty(EntitlementApiClient.BASE_URL_PROPERTY)
    }

    @Test
    fun scheduledSyncLeavesTheSignedInUserFreeWithTheServersReason() {
        // Installed before the vault encrypts the credentials below.
        FakeAndroidKeyStore.install()
        runBlocking {
            // The expected reason names the stored username and domain, so these values must match
            // the reason string the test waits for.
            app.container.appSettingsPreferences.setSessionAuthenticated(true)
            app.container.vault.saveAndEncrypt(
                SipCredentials(sipUsername = "1001", sipPassword = "secret", sipDomain = "pbx.example.test", transport = SipTransport.UDP)
            )
        }
        // use closes the stub server when the block ends, whether the assertions pass or fail.
        StubServer.start("entitlement_server.py").use { server ->
            System.setProperty(EntitlementApiClient.BASE_URL_PROPERTY, "${server.baseUrl}/pulsesip/")
            // Set before schedulePeriodicSync, so the schedule is enqueued on this WorkManager.
            WorkManagerImpl.setDelegate(workManager)
            EntitlementSyncWorker.schedulePeriodicSync(app)
            // single() requires exactly one work item under the unique name, so a missing or
            // duplicated enqueue fails here; get waits at most 10 s.
            val work = workManager.getWorkInfosForUniqueWork("pulsesip_entitlement_periodic_sync").get(10, TimeUnit.SECONDS).single()
            // The stored WorkSpec's class name shows which worker WorkManager will build for this
            // work.
            assertEquals(EntitlementSyncWorker::class.java.name, workManager.workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!.workerClassName)
            // Android runs it through the job service WorkManager schedules it on (JobScheduler takes
            // only a service the manifest declares, bound with BIND_JOB_SERVICE).
            val jobService = ComponentName(app, SystemJobService::class.java)
            // getServiceInfo throws if the manifest does not declare SystemJobService, and the
            // permission check covers the rest of the JobScheduler rule.
            assertEquals(Manifest.permission.BIND_JOB_SERVICE, app.packageManager.getServiceInfo(jobService, 0).permission)

            val manager = app.container.entitlementManager
            val reason = "No Pro licence for 1001@pbx.example.test"
            // Ensures the reason is not already present, so a match later can only come from this
            // run.
            assertNotEquals(reason, manager.accountSummary.value.lastKnownReason)
            // The network constraint is taken as met: WorkManager starts the run now.
            WorkLauncherImpl(workManager.processor, workManager.workTaskExecutor)
                .startWork(StartStopToken(WorkGenerationalId(work.id.toString(), work.generation)))
            // The loop ends on the expected reason or after 30 s, and the assertions below then
            // report whatever state was reached.
            val deadline = System.currentTimeMillis() + 30_000
            // WorkManager calls the worker's startWork on the main thread.
            while (manager.accountSummary.value.lastKnownReason != reason && System.currentTimeMillis() < deadline) {
                // Runs the tasks queued on the main looper, while the sleep gives the worker's
                // background threads time to advance.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            // The refusal leaves the user on the "Free" plan label, with the server's text as the
            // reason.
            assertEquals(listOf(reason, "Free"), manager.accountSummary.value.let { listOf(it.lastKnownReason, it.planLabel) })
            // The reason is persisted as well as shown in the summary.
            assertEquals(reason, manager.storage.getLastEntitlementReason())
            // The refusal must not grant Pro.
            assertFalse(manager.isPro.value)
        }
    }
}
