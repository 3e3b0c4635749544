/*
 * Turns incoming intents into Compose state that drives the app's root screen, and applies window
 * styling. The launch intent in onCreate and later intents in onNewIntent go through three
 * handlers. These copy extras into snapshot-state fields and bump counters, so setContent
 * recomposes and passes the new tab, settings section or quick-dial target to PulseSipRoot.
 * Answer-call requests are counted, and an effect calls the view model once per new count after
 * the activity is resumed. System bar style follows the high-contrast dark theme, and refresh rate
 * follows the battery downgrade flag.
 */
package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.domain.model.ThemeMode
import com.example.ui.PulseSipViewModel
import com.example.ui.theme.PulseSipTheme
import com.example.ui.theme.configureWindowVariableRefreshRate
import com.example.ui.theme.rememberAdaptiveDisplayRefreshState
import kotlinx.coroutines.flow.first

class MainActivity : FragmentActivity() {
    companion object {
        const val EXTRA_ANSWER_INCOMING_CALL = "extra_answer_incoming_call"
    }

    private var deepLinkTab by mutableStateOf<String?>(null)
    private var deepLinkSection by mutableStateOf<String?>(null)
    /**
     * Incremented on every accepted navigation intent, so two requests for the same tab and
     * section still give PulseSipRoot a different value.
     */
    private var deepLinkNonce by mutableIntStateOf(0)
    private var pendingQuickDialUri by mutableStateOf<String?>(null)
    private var pendingQuickDialName by mutableStateOf<String?>(null)
    /**
     * Incremented per accepted quick-dial intent, so a repeated identical URI still produces a new
     * value.
     */
    private var quickDialNonce by mutableIntStateOf(0)
    /**
     * Snapshot-state counter of answer requests received; reading it in setContent restarts the
     * answer effect whenever it grows.
     */
    private var answerIncomingCallRequest by mutableIntStateOf(0)
    /**
     * Plain field, not state: highest request already answered. If requests 1 and 2 were handled,
     * it holds 2, and nothing is answered until a new intent raises the counter to 3.
     */
    private var handledAnswerIncomingCallRequest = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Run before setContent so the first composition already sees values from the launch
        // intent.
        handleNavigationIntent(intent)
        handleQuickDialIntent(intent)
        handleAnswerIncomingCallIntent(intent)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT
            ),
            navigationBarStyle = SystemBarStyle.light(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT
            )
        )
        // Starts with the 60 Hz battery-saver preference; inside the content, the adaptive refresh
        // state instead follows smartBatteryDowngradeActive.
        configureWindowVariableRefreshRate(this, preferBatterySaver60Hz = true)
        setContent {
            val vm = viewModel<PulseSipViewModel>()
            val lifecycleOwner = LocalLifecycleOwner.current
            val pendingAnswerRequest = answerIncomingCallRequest

            // Keyed on the captured count, so a larger count cancels any wait still in progress
            // and starts a new one.
            LaunchedEffect(pendingAnswerRequest) {
                if (pendingAnswerRequest > handledAnswerIncomingCallRequest) {
                    // Only answer once the activity is in the foreground
                    lifecycleOwner.lifecycle.currentStateFlow.first {
                        it.isAtLeast(Lifecycle.State.RESUMED)
                    }
                    // Checked again after suspending, because the handled count may have advanced
                    // while waiting for RESUMED.
                    if (pendingAnswerRequest > handledAnswerIncomingCallRequest) {
                        vm.answerIncomingCall()
                        handledAnswerIncomingCallRequest = pendingAnswerRequest
                    }
                }
            }

            val settings by vm.featureSettings.collectAsStateWithLifecycle()
            val batteryState by vm.batteryState.collectAsStateWithLifecycle()
            val isHighContrastDark = settings.themeMode == ThemeMode.HIGH_CONTRAST_DARK
            val adaptiveDisplayRefresh = rememberAdaptiveDisplayRefreshState(
                preferBatterySaver60Hz = batteryState.smartBatteryDowngradeActive
            )

            // Re-applies bar styles whenever the theme flips into or out of HIGH_CONTRAST_DARK;
            // otherwise the light styles from onCreate remain.
            LaunchedEffect(isHighContrastDark) {
                enableEdgeToEdge(
                    statusBarStyle = if (isHighContrastDark) {
                        SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.light(
                            android.graphics.Color.TRANSPARENT,
                            android.graphics.Color.TRANSPARENT
                        )
                    },
                    navigationBarStyle = if (isHighContrastDark) {
                        SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.light(
                            android.graphics.Color.TRANSPARENT,
                            android.graphics.Color.TRANSPARENT
                        )
                    }
                )
            }

            PulseSipTheme(
                themeMode = settings.themeMode,
                activeRefreshRateHz = adaptiveDisplayRefresh.activeHz,
                displayRefreshState = adaptiveDisplayRefresh
            ) {
                PulseSipRoot(
                    vm = vm,
                    initialTab = deepLinkTab,
                    initialSettingsSection = deepLinkSection,
                    navigationNonce = deepLinkNonce,
                    quickDialUri = pendingQuickDialUri,
                    quickDialDisplayName = pendingQuickDialName,
                    quickDialNonce = quickDialNonce
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent rather than the one that first launched the
        // activity.
        setIntent(intent)
        handleNavigationIntent(intent)
        handleQuickDialIntent(intent)
        handleAnswerIncomingCallIntent(intent)
    }

    private fun handleAnswerIncomingCallIntent(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_ANSWER_INCOMING_CALL, false) == true) {
            // The extra is removed afterwards, so handling the same Intent object again does not
            // count a second request.
            answerIncomingCallRequest++
            intent.removeExtra(EXTRA_ANSWER_INCOMING_CALL)
        }
    }

    private fun handleQuickDialIntent(intent: Intent?) {
        // The URI is trimmed; a missing or blank URI leaves the pending quick-dial state
        // unchanged, while the name may be null.
        val dialUri = intent?.getStringExtra("extra_quick_dial_uri")?.trim()
        if (intent != null && !dialUri.isNullOrBlank()) {
            pendingQuickDialUri = dialUri
            pendingQuickDialName = intent.getStringExtra("extra_quick_dial_name")
            quickDialNonce++
            intent.removeExtra("extra_quick_dial_uri")
            intent.removeExtra("extra_quick_dial_name")
        }
    }

    private fun handleNavigationIntent(intent: Intent?) {
        intent ?: return
        val tab = intent.getStringExtra("extra_initial_tab")
        val section = intent.getStringExtra("extra_settings_section")
        // Ignored only when both are blank; if one is given, the other is stored as is, replacing
        // any earlier value.
        if (tab.isNullOrBlank() && section.isNullOrBlank()) return

        deepLinkTab = tab
        deepLinkSection = section
        deepLinkNonce++
    }
}
