/*
 * Runs EntitlementManager against a licence server started by StubServer, pointing
 * EntitlementApiClient.BASE_URL_PROPERTY at it. That setting is a JVM-wide system property, so
 * tearDown restores the previous value or clears it. A refusal should leave the user free and copy
 * the server's reason into isPro, entitlementReason and accountSummary. A full seat count should
 * set the seat-limit banner. An unreachable server should fall back to the free tier with a
 * reason.
 */
package com.example.entitlement

import com.example.testing.FakeAndroidKeyStore
import com.example.testing.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EntitlementManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read when the test class is built, before any test changes it.
     */
    private val configuredBaseUrl = System.getProperty(EntitlementApiClient.BASE_URL_PROPERTY)

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    @After
    fun tearDown() {
        configuredBaseUrl?.let { System.setProperty(EntitlementApiClient.BASE_URL_PROPERTY, it) }
            ?: System.clearProperty(EntitlementApiClient.BASE_URL_PROPERTY)
    }

    @Test
    fun refusingLicenceServerLeavesTheUserFreeWithItsReason() = runBlocking {
        // "5/5" gives full.example.test a used count equal to its limit.
        StubServer.start("entitlement_server.py", "--seats", "full.example.test=5/5").use { server ->
            System.setProperty(EntitlementApiClient.BASE_URL_PROPERTY, "${server.baseUrl}/pulsesip/")
            val manager = EntitlementManager(app)

            val result = manager.verifyAndRefreshEntitlement("sip:PBX.Example.test:5061", "1001")
            assertEquals(EntitlementSyncResult(false, "No Pro licence for 1001@pbx.example.test"), result)
            assertFalse(manager.isPro.value)
            assertFalse(manager.isFeatureUnlocked(ProFeature.CALL_RECORDING))
            assertEquals(result.reason, manager.entitlementReason.value)
            assertEquals(listOf("Free", "free", result.reason), manager.accountSummary.value.let { listOf(it.planLabel, it.planName, it.lastKnownReason) })

            // A domain-only check reports its reason for the user "probe".
            val preview = manager.checkDomainEntitlement("pbx.example.test")
            assertEquals(false, preview.isPro)
            assertEquals("No Pro licence for probe@pbx.example.test", preview.entitlementReason)

            val full = manager.verifyAndRefreshEntitlement("full.example.test", "1001")
            assertTrue(full.seatLimitReached)
            assertEquals(EntitlementManager.SEAT_LIMIT_MESSAGE, manager.seatLimitBanner.value)
            // The summary carries the seat counts from the server: 5 used of 5.
            assertEquals(5 to 5, manager.accountSummary.value.let { it.seatsUsed to it.seatsLimit })
        }
        // With the server gone the user stays free, and is told why.
        val offline = EntitlementManager(app).verifyAndRefreshEntitlement("pbx.example.test", "1001")
        assertEquals(EntitlementSyncResult(false, "Free Tier (License server unreachable)"), offline)
    }
}
