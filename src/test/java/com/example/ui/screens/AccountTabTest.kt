/*
 * Drives MainActivity through AppDriver against two stub servers: pbx.py with one account, and
 * entitlement_server.py with one domain whose seats are all taken. setUp starts both servers,
 * points the entitlement base URL property at the licence server, then launches the app and signs
 * in. tearDown closes them in reverse order and restores the property. The first test reads the
 * plan and refusal on the account tab, then the Refresh and Check domain answers; the second opens
 * a Pro feature and follows the upgrade sheet to the billing URL.
 */
package com.example.ui.screens

import android.Manifest
import com.example.entitlement.EntitlementApiClient
import com.example.entitlement.EntitlementManager
import com.example.testing.AppDriver
import com.example.testing.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The account tab and the upgrade sheet in MainActivity, signed in to the PBX stand-in, with the
 * entitlement base URL pointing at the licence server stand-in, which always refuses.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class AccountTabTest {
    /**
     * Captured at construction, before setUp overrides it, so tearDown can put back whatever the
     * JVM had; null means it was unset.
     */
    private val configuredBaseUrl = System.getProperty(EntitlementApiClient.BASE_URL_PROPERTY)
    private lateinit var pbx: StubServer
    private lateinit var licences: StubServer
    private lateinit var app: AppDriver

    @Before
    fun setUp() {
        pbx = StubServer.start("pbx.py", "--account", "1001:secret")
        licences = StubServer.start("entitlement_server.py", "--seats", "full.example.test=5/5")
        // Read on every request, so it holds from the sign-in's check on.
        System.setProperty(EntitlementApiClient.BASE_URL_PROPERTY, "${licences.baseUrl}/pulsesip/")
        app = AppDriver.launch()
        app.signIn(pbx.port)
    }

    @After
    fun tearDown() {
        app.close()
        licences.close()
        pbx.close()
        // Puts the saved URL back, or clears the property when none was set, so later tests do not
        // use this closed server.
        configuredBaseUrl?.let { System.setProperty(EntitlementApiClient.BASE_URL_PROPERTY, it) }
            ?: System.clearProperty(EntitlementApiClient.BASE_URL_PROPERTY)
    }

    @Test
    fun freePlanShowsTheRefusalWhichRefreshAndTheDomainCheckAskAgain() {
        app.click("Account")
        assertTrue(app.hasText("Plan: Free"))
        assertTrue(app.texts().toString(), app.hasText("Reason: No Pro licence for 1001@127.0.0.1"))
        // The value itself is not checked, only that something follows the label.
        assertTrue(app.texts().any { it.startsWith("Device ID: ") && it.length > "Device ID: ".length })

        app.click("Refresh")
        app.waitUntil("the refresh's answer") { app.hasText("Subscription check: No Pro licence for 1001@127.0.0.1") }
        app.type("account_domain", "full.example.test")
        app.click("Check domain")
        app.waitUntil("the domain's answer") { app.hasText("full.example.test: all Pro seats in use") }
    }

    @Test
    fun voicemailIsProSoTheUpgradeSheetOpensTheBillingPage() {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.click("Voicemail (0 new)")
        app.waitUntil("the upgrade sheet") { app.hasText("is a Pro feature") }
        app.click("Upgrade to Pro")
        // The upgrade button must start an activity whose data is UPGRADE_URL.
        assertEquals(EntitlementManager.UPGRADE_URL, shadowOf(app.activity.application).nextStartedActivity.dataString)
        app.waitUntil("the sheet closed") { !app.hasText("is a Pro feature") }
    }
}
