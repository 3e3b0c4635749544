/*
 * Signs in against pbx.py, which knows the account 1001 with password secret, and checks both
 * outcomes. With the correct password the server logs the registration, and signing out from the
 * account tab returns to the sign-in screen, offline. With a wrong password the sign-in screen
 * stays and shows an error. Nested use blocks close the app before the server in each test.
 */
package com.example.ui.screens

import com.example.testing.AppDriver
import com.example.testing.StubServer
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Signing in with manual credentials on MainActivity's sign-in screen, against the PBX stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SignInScreenTest {
    @Test
    fun manualCredentialsRegisterAndSignOutDisconnects() {
        StubServer.start("pbx.py", "--account", "1001:secret").use { pbx ->
            AppDriver.launch().use { app ->
                app.signIn(pbx.port)
                assertNotNull(pbx.awaitLine(10_000) { it.startsWith("registered 1001") })
                assertTrue(app.hasText("Dialer"))

                app.click("Account")
                app.click("Sign out")
                app.waitUntil("the sign-in screen, offline") { app.hasText("Sign in to your PBX") && app.hasText("Offline") }
            }
        }
    }

    @Test
    fun wrongPasswordShowsThePbxRefusal() {
        StubServer.start("pbx.py", "--account", "1001:secret").use { pbx ->
            AppDriver.launch().use { app ->
                app.signIn(pbx.port, password = "wrong", awaitRegistered = false)
                app.waitUntil("the registration error", 30_000) { app.hasText("Error:") }
                assertTrue(app.hasText("Sign in to your PBX"))
            }
        }
    }
}
