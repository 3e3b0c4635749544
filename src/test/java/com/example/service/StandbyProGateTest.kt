/*
 * Signs in a free user with a fake keystore, the session flag and saved credentials, and confirms
 * that the vault reports the user as provisioned with background reconnect on. It sends
 * BOOT_COMPLETED and waits for BootReconnectReceiver's pending result to complete. It then
 * requests standby directly and through the REPOST_STANDBY broadcast. After each request it drains
 * Robolectric's record of started services and finds no SipKeepaliveService start.
 */
package com.example.service

import android.content.Intent
import android.os.Looper
import com.example.PulseSipApplication
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipTransport
import com.example.testing.FakeAndroidKeyStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowBroadcastReceiver

/**
 * Background standby (SipKeepaliveService) is Pro-only: for a signed-in, provisioned free user
 * neither the boot broadcast nor a standby request gets the service started.
 */
@RunWith(RobolectricTestRunner::class)
class StandbyProGateTest {
    private val app = RuntimeEnvironment.getApplication() as PulseSipApplication
    /**
     * A getter, so each use reads the engine from the container.
     */
    private val engine get() = app.container.sipEngine

    /**
     * Pulls started-service intents until none remain, which removes them from the record, so each
     * call sees only the starts made since the previous call.
     */
    private fun keepaliveStarts() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == SipKeepaliveService::class.java.name }.toList()

    @Test
    fun bootAndStandbyRequestsDoNotStartTheKeepaliveServiceForAFreeUser() {
        FakeAndroidKeyStore.install()
        runBlocking {
            app.container.appSettingsPreferences.setSessionAuthenticated(true)
            app.container.vault.saveAndEncrypt(
                SipCredentials(sipUsername = "1001", sipPassword = "secret", sipDomain = "127.0.0.1", transport = SipTransport.UDP)
            )
            val meta = app.container.vault.vaultMetadataFlow.first()
            // Every other condition of the boot reconnect holds.
            assertTrue(meta.isProvisioned && meta.autoReconnectBackground)
        }
        // The user has no Pro entitlement, so the gate is the only condition that fails.
        assertFalse(app.container.entitlementManager.isPro.value)

        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // single() requires exactly one registered receiver for the boot intent to be a
        // BootReconnectReceiver.
        val receiver = shadowOf(app).getReceiversForIntent(boot).single { it is BootReconnectReceiver }
        app.sendBroadcast(boot)
        shadowOf(Looper.getMainLooper()).idle()
        // The pending result is taken from the receiver's shadow, and its future completes when
        // the receiver finishes handling the broadcast.
        val pending = Shadow.extract<ShadowBroadcastReceiver>(receiver).originalPendingResult
        // Waits up to 15 s for that future, so the check below runs after the receiver's work has
        // finished.
        Shadow.extract<ShadowBroadcastPendingResult>(pending).future.get(15, TimeUnit.SECONDS)
        assertEquals(emptyList<Intent>(), keepaliveStarts())

        // forceRefresh = true asks for a fresh start, which must also stay behind the gate.
        engine.startBackgroundStandbyService(forceRefresh = true)
        app.sendBroadcast(Intent(app, CallActionReceiver::class.java).setAction("com.example.action.REPOST_STANDBY"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Intent>(), keepaliveStarts())
        // The engine must not report standby as active even though it was asked to start it.
        assertFalse(engine.isStandbyServiceActive.value)
    }
}
