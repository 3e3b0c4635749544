package com.example.testing

import android.os.Looper
import com.example.PulseSipApplication
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.SipCredentials
import com.example.domain.model.SipRegistrationState
import com.example.domain.model.SipTransport
import com.example.sip.SipEngine
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The running application's engine, with account 1001 saved in its vault, against the PBX stand-in
 * (as in SipEngineTest), for the tests of the Android entry points that act on calls. Its waits let
 * the main looper run, where the services' and screens' collectors live. [pbxArgs] go to the PBX
 * after the defaults (e.g. "--answer-after", "-1" to answer with the "answer" control line);
 * [stunServer] is the account's STUN server (none by default).
 */
class PbxSession(vararg pbxArgs: String, stunServer: String = "") : AutoCloseable {
    val app = RuntimeEnvironment.getApplication() as PulseSipApplication
    val engine get() = app.container.sipEngine
    val pbx: StubServer

    init {
        FakeAndroidKeyStore.install()
        pbx = StubServer.start("pbx.py", "--account", "1001:secret", "--answer-after", "0.3", *pbxArgs)
        runBlocking {
            // Settings outlive a test's application: calls must not meet a Do Not Disturb left on.
            app.container.appSettingsPreferences.setDndEnabled(false)
            app.container.vault.saveAndEncrypt(
                SipCredentials(
                    sipUsername = "1001", sipPassword = "secret", sipDomain = "127.0.0.1", port = pbx.port,
                    transport = SipTransport.UDP, stunServer = stunServer
                )
            )
        }
    }

    fun <T> waitFor(what: String, timeoutMs: Long = 15_000, value: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** The PBX's next report starting with [prefix]; the main looper runs meanwhile (broadcasts land there). */
    fun pbxSays(prefix: String, timeoutMs: Long = 15_000): String =
        waitFor("the PBX to report '$prefix'", timeoutMs) { pbx.awaitLine(50) { it.startsWith(prefix) } }

    fun register() {
        engine.connectAndRegister()
        waitFor("registration") { engine.registrationState.value as? SipRegistrationState.Registered }
        pbxSays("registered 1001")
    }

    fun call(state: CallLifecycleState): ActiveCallSession =
        waitFor("call $state") { engine.activeCall.value?.takeIf { it.state == state } }

    fun waitIdle() = waitFor("no call") { true.takeIf { engine.activeCall.value == null } }

    /** Dials 2000, which the PBX answers; returns the Call-ID once the call is up. */
    fun placeAnsweredCall(): String {
        engine.placeOutgoingCall("2000")
        pbxSays("invite")
        return call(CallLifecycleState.ACTIVE).callId
    }

    /** Has the PBX call 1001 as 3000 "Front Desk"; returns the Call-ID once the call rings. */
    fun incomingCall(): String {
        pbx.send("call 1001 3000 Front Desk")
        val callId = pbxSays("calling").split(" ")[1]
        waitFor("ringing") { engine.activeCall.value?.takeIf { it.callId == callId && it.state == CallLifecycleState.INCOMING_RINGING } }
        return callId
    }

    override fun close() {
        releaseEngine(engine)
        pbx.close()
    }
}

/**
 * Disconnects [engine] and ends all of its jobs, as the end of the process would. A test's
 * application outlives the test, and a job of its engine (a reconnect retry, say) would otherwise
 * register, from the vault that a later test fills, with that test's PBX and take its calls.
 */
fun releaseEngine(engine: SipEngine) {
    engine.disconnectSip()
    engine.scope.cancel()
}
