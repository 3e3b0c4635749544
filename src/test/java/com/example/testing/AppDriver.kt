package com.example.testing

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.example.AppContainer
import com.example.MainActivity
import com.example.PulseSipApplication
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Drives the real MainActivity through its Compose semantics: every Compose root (the activity's
 * and each dialog's) is collected as it is created, so texts can be read and nodes clicked or typed
 * into, as a user would.
 */
class AppDriver private constructor(val controller: ActivityController<MainActivity>) : AutoCloseable {
    val activity: MainActivity get() = controller.get()
    val container: AppContainer get() = (activity.application as PulseSipApplication).container

    /**
     * Lets the main looper run frames and the app's background work land, for [ms] of app time.
     * Each frame also measures and lays out the Compose roots, as a drawn window would: without
     * graphics nothing draws, and a lazy list composes its rows only when measured.
     */
    fun settle(ms: Long = 500) {
        repeat((ms / FRAME_MS).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS))
            roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
            Thread.sleep(2)
        }
    }

    /** Settles until [condition] holds; fails with the screen's texts after [timeoutMs] of wall time. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what; screen: ${texts()}")
            settle(100)
            Thread.sleep(10)
        }
    }

    fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

    /** Texts, editable texts and content descriptions on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }.filter { it.isNotBlank() }

    fun hasText(text: String): Boolean = texts().any { it.contains(text) }

    /** The node labelled [label] by text, content description or test tag, scrolled into view if need be. */
    fun find(label: String): SemanticsNode = findOrNull(label) ?: scrollToOrNull(label)
        ?: throw AssertionError("No node '$label'; screen: ${texts()}")

    /** Scrolls each vertical list on screen down, as a user would, until a node labelled [label] shows. */
    private fun scrollToOrNull(label: String): SemanticsNode? {
        for (list in nodes().filter { it.config.getOrNull(SemanticsActions.ScrollBy) != null }) {
            val range = list.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) ?: continue
            val scrollBy = list.config[SemanticsActions.ScrollBy].action ?: continue
            while (range.value() < range.maxValue()) {
                scrollBy(0f, list.size.height / 2f)
                settle(100)
                findOrNull(label)?.let { return it }
            }
        }
        return null
    }

    fun findOrNull(label: String): SemanticsNode? = nodes().firstOrNull { node ->
        node.config.getOrNull(SemanticsProperties.TestTag) == label ||
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(label)
    }

    /** Clicks the node labelled [label], or its nearest clickable ancestor. */
    fun click(label: String, longClick: Boolean = false) {
        val action = if (longClick) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        var node: SemanticsNode? = find(label)
        while (node != null && node.config.getOrNull(action) == null) node = node.parent
        val onClick = node?.config?.getOrNull(action)?.action ?: throw AssertionError("'$label' is not clickable")
        onClick()
        settle()
    }

    /** Replaces the text of the field labelled [label]. */
    fun type(label: String, text: String) {
        var node: SemanticsNode? = find(label)
        while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
        val setText = node?.config?.getOrNull(SemanticsActions.SetText)?.action ?: throw AssertionError("'$label' takes no text")
        setText(AnnotatedString(text))
        settle(100)
    }

    /** Delivers an intent to the running activity, as a notification, widget or car screen does. */
    fun newIntent(configure: Intent.() -> Unit) {
        controller.newIntent(Intent(activity, MainActivity::class.java).apply(configure))
        settle()
    }

    /** The toggle state of the control labelled [label] (a switch, checkbox or toggle button). */
    fun isOn(label: String): Boolean = generateSequence(find(label)) { it.parent }
        .firstNotNullOf { it.config.getOrNull(SemanticsProperties.ToggleableState) } == ToggleableState.On

    /**
     * Signs in on the sign-in screen with manual credentials for the PBX stand-in on [port] (UDP,
     * no STUN), as a user types them, and (with [awaitRegistered]) waits until the tabs show the registration.
     */
    fun signIn(port: Int, user: String = "1001", password: String = "secret", awaitRegistered: Boolean = true, domain: String = "127.0.0.1") {
        type("signin_username", user)
        type("signin_password", password)
        type("signin_domain", domain)
        type("signin_port", port.toString())
        type("signin_stun", "")
        click("signin_save")
        if (awaitRegistered) waitUntil("registration", 30_000) { hasText("Registered (UDP)") && !hasText("Sign in to your PBX") }
    }

    override fun close() {
        controller.pause().stop().destroy()
        // The process would end with the app; here the application outlives the test, so its
        // engine lets go of the PBX.
        releaseEngine(container.sipEngine)
        // Runs the frames still pending: Compose's UI dispatcher outlives the test and would wait
        // forever for a frame that the next test's reset main looper drops.
        settle(200)
        roots.clear()
    }

    companion object {
        private const val FRAME_MS = 16L
        private val roots = CopyOnWriteArrayList<ViewRootForTest>()

        /**
         * Launches MainActivity (with [extras]) as the launcher would, and lets it settle. The app
         * starts signed out, with Do Not Disturb off, an empty vault and an empty database: these
         * stores outlive a test's application, so an earlier test's state would carry over.
         */
        fun launch(extras: Map<String, String> = emptyMap()): AppDriver {
            FakeAndroidKeyStore.install()
            // The view model factory keeps the first test's application for good; each test has its own.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            val container = (RuntimeEnvironment.getApplication() as PulseSipApplication).container
            runBlocking(Dispatchers.IO) {
                container.appSettingsPreferences.setSessionAuthenticated(false)
                container.appSettingsPreferences.setDndEnabled(false)
                container.vault.wipeVault()
                container.database.clearAllTables()
            }
            roots.clear()
            ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
            val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            extras.forEach { (key, value) -> intent.putExtra(key, value) }
            return AppDriver(Robolectric.buildActivity(MainActivity::class.java, intent).setup()).also { it.settle(1_000) }
        }
    }
}
