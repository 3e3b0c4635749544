package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import com.example.testing.AppDriver
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * The app's start, as README "Start the app" runs it: Robolectric creates PulseSipApplication from
 * the manifest and launches MainActivity (with the extras of -Dapp.extras=key=value,...), lets it
 * settle, prints the texts on screen and, under native graphics, writes target/app-start.png.
 * With -Dapp.signin=user:password@host:port it first signs in on the sign-in screen (UDP, no STUN),
 * e.g. to the PBX stand-in, and then hands the extras over as a new intent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @Test
    fun start() {
        val extras = System.getProperty("app.extras").orEmpty().split(',').filter { '=' in it }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        val signIn = System.getProperty("app.signin").orEmpty()
        AppDriver.launch(if (signIn.isBlank()) extras else emptyMap()).use { app ->
            if (signIn.isNotBlank()) {
                val (user, password) = signIn.substringBeforeLast('@').split(':', limit = 2)
                val host = signIn.substringAfterLast('@')
                app.signIn(host.substringAfterLast(':').toInt(), user, password, domain = host.substringBeforeLast(':'))
                app.newIntent { extras.forEach { (key, value) -> putExtra(key, value) } }
            }
            app.settle(2_000)
            val texts = app.texts()
            println("Screen texts:\n" + texts.joinToString("\n") { "  $it" })
            if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
                val root = app.activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val png = File("target/app-start.png")
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${png.absolutePath}")
            }
            assertTrue(texts.toString(), "PulseSIP" in texts)
            // A clean start has no SIP session, so the sign-in screen shows.
            assertTrue(texts.toString(), signIn.isNotBlank() || extras.isNotEmpty() || app.hasText("Sign in to your PBX"))
        }
    }
}
