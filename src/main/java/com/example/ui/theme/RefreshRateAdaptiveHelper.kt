/*
 * Picks a display mode and frame-rate hints for an activity's window, and exposes the display's
 * current and supported refresh rates to Compose. When its effect starts,
 * rememberAdaptiveDisplayRefreshState calls configureWindowVariableRefreshRate and then snapshots
 * the display with readDisplayRefreshState. Both use resolveDisplay to find the activity's
 * display, or fall back to the default one. A DisplayListener re-reads the snapshot on every
 * display change and is removed when the effect is disposed or its keys change.
 * adaptiveDurationMillis scales animation lengths by refresh rate, and the two composition locals
 * pass the rate and the snapshot down the tree.
 */
package com.example.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import kotlin.math.roundToInt

internal val LocalActiveRefreshRate = staticCompositionLocalOf { 60f }
internal val LocalDisplayRefreshState = staticCompositionLocalOf { DisplayRefreshState() }

/**
 * Shortens durations on faster panels and lengthens them below 55 Hz. For example, 300 ms becomes
 * 264 at 120 Hz, 282 at 90 Hz and 324 at 50 Hz. The result never drops below 80, so 80 ms at 120
 * Hz gives 70 and is lifted back to 80.
 */
internal fun adaptiveDurationMillis(baseDurationMs: Int, refreshRateHz: Float): Int {
    val factor = when {
        refreshRateHz >= 115f -> 0.88f
        refreshRateHz >= 85f -> 0.94f
        refreshRateHz < 55f -> 1.08f
        else -> 1.0f
    }
    return (baseDurationMs * factor).roundToInt().coerceAtLeast(80)
}

internal fun configureWindowVariableRefreshRate(
    activity: Activity?,
    preferBatterySaver60Hz: Boolean,
    displayManager: DisplayManager? = null
) {
    // Does nothing when there is no activity or when it is finishing or destroyed.
    activity?.takeIf { !it.isFinishing && !it.isDestroyed } ?: return
    // Reuses an injected manager, or else looks one up through the application context. A failed
    // lookup leaves it null, and resolveDisplay then relies on the activity's own display.
    val resolvedDisplayManager = displayManager ?: runCatching {
        activity.applicationContext.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
    }.getOrNull()
    // Any exception from the window or display calls is swallowed, so this function never throws.
    runCatching {
        val activityWindow = activity.window ?: return@runCatching
        val display = resolveDisplay(activity, resolvedDisplayManager)
        if (display != null) {
            val currentMode = display.mode
            // Only modes at the current physical resolution are candidates, so a rate change never
            // switches resolution.
            val sameResolutionModes = display.supportedModes
                .filter { mode ->
                    mode.physicalWidth == currentMode.physicalWidth &&
                        mode.physicalHeight == currentMode.physicalHeight
                }
            val attributes = activityWindow.attributes
            if (attributes != null) {
                var changed = false

                if (sameResolutionModes.isNotEmpty()) {
                    // Battery mode takes the fastest mode at or below 62 Hz, or the slowest mode
                    // if none qualify. Modes 60, 90 and 120 give 60, while 90 and 120 alone give
                    // 90. Otherwise the fastest mode wins.
                    val targetMode = if (preferBatterySaver60Hz) {
                        sameResolutionModes
                            .filter { it.refreshRate <= 62f }
                            .maxByOrNull { it.refreshRate }
                            ?: sameResolutionModes.minByOrNull { it.refreshRate }
                    } else {
                        sameResolutionModes.maxByOrNull { it.refreshRate }
                    }

                    if (targetMode != null) {
                        // Each field is compared first, so the attributes are written back only
                        // when something differs.
                        if (attributes.preferredDisplayModeId != targetMode.modeId) {
                            attributes.preferredDisplayModeId = targetMode.modeId
                            changed = true
                        }
                        if (attributes.preferredRefreshRate != targetMode.refreshRate) {
                            attributes.preferredRefreshRate = targetMode.refreshRate
                            changed = true
                        }
                    }
                } else {
                    // With no matching modes only a rate is requested: 60 Hz in battery mode,
                    // otherwise 0, which the platform treats as no preference.
                    val targetRefreshRate = if (preferBatterySaver60Hz) 60f else 0f
                    if (attributes.preferredRefreshRate != targetRefreshRate) {
                        attributes.preferredRefreshRate = targetRefreshRate
                        changed = true
                    }
                }

                if (changed) {
                    // Assigning the attributes back to the window is what applies the edits.
                    activityWindow.attributes = attributes
                }
            }
        }

        // On API 35 and later, battery mode turns on balanced frame-rate power savings and turns
        // off touch boost, and normal mode does the reverse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            activityWindow.setFrameRatePowerSavingsBalanced(preferBatterySaver60Hz)
            activityWindow.setFrameRateBoostOnTouchEnabled(!preferBatterySaver60Hz)
            // Negative values select a requested frame-rate category rather than a rate in Hz
            activityWindow.decorView.setRequestedFrameRate(
                if (preferBatterySaver60Hz) -3f else -1f
            )
        }
    }
}

@Composable
internal fun rememberAdaptiveDisplayRefreshRate(
    preferBatterySaver60Hz: Boolean
): Float = rememberAdaptiveDisplayRefreshState(preferBatterySaver60Hz).activeHz

@Composable
internal fun rememberAdaptiveDisplayRefreshState(
    preferBatterySaver60Hz: Boolean
): DisplayRefreshState {
    val context = LocalContext.current
    // The composition context may be a wrapper, so it is unwrapped to reach the activity, which is
    // null outside one.
    val activity = remember(context) { context.findActivity() }
    val displayManager = remember(context) {
        runCatching {
            context.applicationContext.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        }.getOrNull()
    }
    // Seeded synchronously so that the first composition already has display values before the
    // effect runs.
    var refreshState by remember {
        mutableStateOf(readDisplayRefreshState(activity, displayManager, preferBatterySaver60Hz))
    }

    // Keyed on all three inputs, so toggling the battery preference reconfigures the window,
    // re-reads the state and re-registers the listener.
    DisposableEffect(activity, displayManager, preferBatterySaver60Hz) {
        configureWindowVariableRefreshRate(activity, preferBatterySaver60Hz, displayManager)
        refreshState = readDisplayRefreshState(activity, displayManager, preferBatterySaver60Hz)

        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = Unit

            // Reacts to a change on any display id, not just the one in use, and re-reads the
            // whole snapshot.
            override fun onDisplayChanged(displayId: Int) {
                refreshState = readDisplayRefreshState(activity, displayManager, preferBatterySaver60Hz)
            }

            override fun onDisplayRemoved(displayId: Int) = Unit
        }
        // A null handler delivers callbacks on the registering thread's looper.
        runCatching { displayManager?.registerDisplayListener(listener, null) }

        onDispose {
            runCatching { displayManager?.unregisterDisplayListener(listener) }
        }
    }

    return refreshState
}

/**
 * Follows baseContext links until an Activity appears, and returns null at the first context that
 * is not a wrapper.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

@Suppress("DEPRECATION")
private fun resolveDisplay(activity: Activity?, displayManager: DisplayManager?): Display? {
    // Uses the activity's own display on API 30 and later, and before that the deprecated default
    // display from its window manager. A failure here falls through to the system default display.
    val activityDisplay = activity?.let {
        runCatching {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> it.display
                else -> it.windowManager?.defaultDisplay
            }
        }.getOrNull()
    }

    return activityDisplay ?: runCatching {
        displayManager?.getDisplay(Display.DEFAULT_DISPLAY)
    }.getOrNull()
}

private fun readDisplayRefreshState(
    activity: Activity?,
    displayManager: DisplayManager?,
    preferBatterySaver60Hz: Boolean
): DisplayRefreshState {
    return runCatching {
        val display = resolveDisplay(activity, displayManager)
        // Rates are clamped to 24–240 Hz, and with no display the active rate is taken as 60.
        val activeHz = (display?.refreshRate ?: 60f).coerceIn(24f, 240f)
        // Rounds, deduplicates and sorts the supported rates, so 60.0, 59.94 and 120.0 give [60,
        // 120]. An empty result falls back to the active rate alone.
        val supportedHz = display?.supportedModes
            .orEmpty()
            .map { it.refreshRate.roundToInt().coerceIn(24, 240) }
            .distinct()
            .sorted()
            .ifEmpty { listOf(activeHz.roundToInt()) }
        val baseMin = supportedHz.firstOrNull()?.toFloat() ?: 60f
        val baseMax = supportedHz.lastOrNull()?.toFloat() ?: activeHz.roundToInt().toFloat()
        // Battery mode caps the maximum at 60 and pulls the minimum down to that cap. Supported
        // rates [90, 120] give a max of 60 and a min of 60.
        val maxHz = if (preferBatterySaver60Hz) minOf(60f, baseMax) else baseMax
        val minHz = minOf(baseMin, maxHz)
        // On API 36 and later, ARR support is probed by reflection, and any lookup or call failure
        // counts as unsupported.
        val supportsArrMode = if (Build.VERSION.SDK_INT >= 36 && display != null) {
            runCatching { Display::class.java.getMethod("hasArrSupport").invoke(display) as Boolean }.getOrDefault(false)
        } else {
            false
        }
        DisplayRefreshState(
            activeHz = activeHz,
            minPreferredHz = minHz,
            maxPreferredHz = maxHz,
            supportedRatesHz = supportedHz,
            maxSupportedHz = supportedHz.maxOrNull() ?: activeHz.roundToInt(),
            isBatteryCapped = preferBatterySaver60Hz,
            arrHardwareSupported = supportsArrMode
        )
    }.getOrElse {
        // If anything above throws, only the battery flag is kept and every other field takes the
        // state type's defaults.
        DisplayRefreshState(isBatteryCapped = preferBatterySaver60Hz)
    }
}
