package com.example.testing

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.example.MainActivity
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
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

    /** Lets the main looper run frames and the app's background work land, for [ms] of app time. */
    fun settle(ms: Long = 500) {
        repeat((ms / FRAME_MS).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS))
            // Compose lays out most changes from draw, which Robolectric's legacy graphics never runs:
            // a changed screen (a lazy list above all) would otherwise stay unmeasured and empty.
            roots.forEach { if (it.view.isAttachedToWindow) it.measureAndLayoutForTest() }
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

    /** The node labelled [label] by text, content description or test tag. */
    fun find(label: String): SemanticsNode = findOrNull(label) ?: throw AssertionError("No node '$label'; screen: ${texts()}")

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

    override fun close() {
        controller.pause().stop().destroy()
        roots.clear()
    }

    companion object {
        private const val FRAME_MS = 16L
        private val roots = CopyOnWriteArrayList<ViewRootForTest>()

        /** Launches MainActivity (with [extras]) as the launcher would, and lets it settle. */
        fun launch(extras: Map<String, String> = emptyMap()): AppDriver {
            FakeAndroidKeyStore.install()
            roots.clear()
            ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
            val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            extras.forEach { (key, value) -> intent.putExtra(key, value) }
            return AppDriver(Robolectric.buildActivity(MainActivity::class.java, intent).setup()).also { it.settle(1_000) }
        }
    }
}
