/*
 * Builds the app's top-level screen and routes between sign-in, the five tabs and the in-call
 * panel, driven by StateFlows of PulseSipViewModel. Entry points (notifications, the widget, the
 * car screen) ask for navigation or a call by changing an integer nonce, and keyed LaunchedEffects
 * react once per new value. Side effects tied to a call's life (portrait lock, proximity wake
 * lock) and to activity resume (entitlement and contacts retries) live in DisposableEffects. Each
 * effect hands its teardown to a small result object.
 */
package com.example

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.PowerManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Voicemail
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.Dialpad
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.domain.model.AudioRoute
import com.example.domain.model.SipRegistrationState
import com.example.ui.PulseSipViewModel
import com.example.ui.screens.AccountTab
import com.example.ui.screens.AppSnackbarHost
import com.example.ui.screens.BatteryPrompt
import com.example.ui.screens.CallLogsTab
import com.example.ui.screens.CallPanel
import com.example.ui.screens.ContactsTab
import com.example.ui.screens.DialerScreen
import com.example.ui.screens.DowngradeAlert
import com.example.ui.screens.SeatLimitBanner
import com.example.ui.screens.SignInScreen
import com.example.ui.screens.StartupPermissionRequest
import com.example.ui.screens.UpgradeSheet
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * The list order sets the bottom-bar order, and the deep-link handler accepts a tab route only if
 * it appears here.
 */
private val tabs = listOf(
    NavTab(PulseRoutes.DIALER, R.string.nav_dialer, Icons.Filled.Dialpad, Icons.Outlined.Dialpad),
    NavTab(PulseRoutes.CONTACTS, R.string.nav_contacts, Icons.Filled.Contacts, Icons.Outlined.Contacts),
    NavTab(PulseRoutes.CALL_LOGS, R.string.nav_logs, Icons.Filled.History, Icons.Outlined.History),
    NavTab(PulseRoutes.SETTINGS, R.string.nav_pbx, Icons.Filled.Settings, Icons.Outlined.Settings),
    NavTab(PulseRoutes.ACCOUNT, R.string.nav_account, Icons.Filled.AccountCircle, Icons.Outlined.AccountCircle)
)

/**
 * The app's top level: sign-in until a SIP session is authenticated, then the five tabs, with the
 * call panel over them while a call exists, and the prompts and snackbars of the view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PulseSipRoot(
    vm: PulseSipViewModel,
    initialTab: String?,
    initialSettingsSection: String?,
    navigationNonce: Int,
    quickDialUri: String?,
    quickDialDisplayName: String?,
    quickDialNonce: Int
) {
    val context = LocalContext.current
    val activity = context as? FragmentActivity
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val settings by vm.featureSettings.collectAsStateWithLifecycle()
    val registrationState by vm.registrationState.collectAsStateWithLifecycle()
    val activeCall by vm.activeCall.collectAsStateWithLifecycle()
    val dialInput by vm.dialInput.collectAsStateWithLifecycle()
    val contacts by vm.contacts.collectAsStateWithLifecycle()
    val mwi by vm.voicemailMwiState.collectAsStateWithLifecycle()
    // rememberSaveable keeps the chosen tab across configuration changes, and the Dialer is the
    // first tab shown.
    var selectedTab by rememberSaveable { mutableStateOf(PulseRoutes.DIALER) }
    // The deep link's settings section, until the Settings tab has opened it once.
    var pendingSettingsSection by rememberSaveable { mutableStateOf<String?>(null) }

    // A notification or another entry point names a tab, a settings section, or both.
    LaunchedEffect(navigationNonce) {
        // A nonce of 0 means no request, so the effect's first run at composition does nothing.
        if (navigationNonce == 0) return@LaunchedEffect
        // A route that matches no tab is dropped here, as if no tab had been named.
        val tab = initialTab?.takeIf { route -> tabs.any { it.route == route } }
        // For example, tab "bogus" with section "RINGTONE" lands on SETTINGS, and both null keeps
        // the current tab.
        selectedTab = tab ?: if (!initialSettingsSection.isNullOrBlank()) PulseRoutes.SETTINGS else selectedTab
        // This is assigned even when null, so a navigation with no section also clears any older
        // pending one.
        pendingSettingsSection = initialSettingsSection
    }

    // The widget and the car screen ask for a call; each request has its own nonce.
    LaunchedEffect(quickDialNonce) {
        // The effect restarts only when the key changes, so each call request needs a new nonce; 0
        // or a blank URI places nothing.
        if (quickDialNonce == 0 || quickDialUri.isNullOrBlank()) return@LaunchedEffect
        selectedTab = PulseRoutes.DIALER
        vm.placeCall(quickDialUri, quickDialDisplayName)
    }

    LaunchedEffect(vm) {
        // collect handles events one after another: the next event is taken only once the handler
        // for the previous one returns.
        vm.snackbarEvents.collect { ShowSnackbarAction(snackbarHostState, it).run() }
    }

    // Back from the billing portal or the app's system settings page: check again.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on owner and view model, so the observer is registered again if either changes.
    DisposableEffect(lifecycleOwner, vm) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // This runs on every ON_RESUME, including the first resume after the observer is
                // added.
                vm.refreshEntitlementIfReturningFromBilling()
                vm.retryContactsSyncIfPending(context)
            }
        }
        // The returned object is the effect's dispose result and receives the owner and observer;
        // Compose disposes it when a key changes or the root leaves composition.
        lifecycleOwner.lifecycle.addObserver(observer)
        PulseSipRootObserverDisposable(lifecycleOwner, observer)
    }

    // While a call exists the screen keeps portrait, and on the earpiece the proximity sensor
    // turns the screen off.
    val inCall = activeCall != null
    // Keyed on inCall, so this runs on entering a call and again, after the previous result is
    // disposed, on leaving it.
    DisposableEffect(inCall) {
        // The pre-call orientation is captured only on entering a call; outside a call nothing is
        // saved.
        val original = if (inCall) activity?.requestedOrientation else null
        // When the context is not a FragmentActivity, activity is null and the orientation is left
        // alone.
        if (inCall) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        PulseSipRootOrientationRestore(activity, original)
    }
    // Speaker or headset routes skip the proximity lock, so the screen stays on.
    val useProximity = inCall && activeCall?.audioRoute == AudioRoute.EARPIECE
    DisposableEffect(useProximity) {
        // A mutable holder, so the dispose result can see the lock even when none was created.
        val proximityWakeLock = Ref.ObjectRef<PowerManager.WakeLock?>()
        val powerManager = context.getSystemService(PowerManager::class.java)
        // A null PowerManager or unsupported proximity level leaves the holder empty.
        if (useProximity && powerManager?.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) == true) {
            // The timeout is 60 × 60 × 1000 = 3,600,000 ms, one hour, after which the lock lapses
            // even without a release.
            proximityWakeLock.element = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "PulseSIP:proximity")
                .apply { acquire(60 * 60 * 1000L) }
        }
        PulseSipRootProximityWakeLockRelease(proximityWakeLock)
    }

    // remember(vm) keeps the same callback instances across recompositions, so DialerScreen gets
    // unchanged parameters.
    val assignSpeedDial = remember(vm) { PulseSipRootAssignSpeedDial(vm) }
    val clearSpeedDial = remember(vm) { PulseSipRootClearSpeedDial(vm) }
    val clearDialInput = remember(vm) { ClearDialInputAction(vm) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(stringResource(R.string.app_name))
                        Text(registrationLabel(registrationState), style = androidx.compose.material3.MaterialTheme.typography.labelSmall)
                    }
                },
                actions = {
                    if (settings.isSessionAuthenticated) {
                        // Microphone permission is checked at click time; without it a snackbar
                        // shows instead of dialling voicemail.
                        IconButton(onClick = {
                            val micGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED
                            if (micGranted) vm.dialVoicemail() else scope.launch { showMicrophonePermissionSnackbar(snackbarHostState) }
                        }) {
                            Icon(Icons.Filled.Voicemail, contentDescription = "Voicemail (${mwi.newMessages} new)")
                        }
                    }
                }
            )
        },
        bottomBar = {
            if (settings.isSessionAuthenticated && activeCall == null) {
                // The bar is hidden before sign-in and throughout a call, so tabs cannot be
                // switched mid-call.
                NavigationBar {
                    tabs.forEach { tab ->
                        val selected = tab.route == selectedTab
                        NavigationBarItem(
                            selected = selected,
                            onClick = { selectedTab = tab.route },
                            icon = { Icon(if (selected) tab.selectedIcon else tab.unselectedIcon, contentDescription = null) },
                            label = { Text(stringResource(tab.labelRes)) }
                        )
                    }
                }
            }
        },
        snackbarHost = { AppSnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            SeatLimitBanner(vm)
            // weight(1f) gives the content whatever height the seat banner leaves.
            Box(modifier = Modifier.weight(1f)) {
                val call = activeCall
                // Branch order matters: an active call shows the call panel even before sign-in,
                // then sign-in, then the tab. DIALER falls to else.
                when {
                    call != null -> CallPanel(vm, call)
                    !settings.isSessionAuthenticated -> SignInScreen(vm)
                    selectedTab == PulseRoutes.CONTACTS -> ContactsTab(vm)
                    selectedTab == PulseRoutes.CALL_LOGS -> CallLogsTab(vm)
                    // Clearing the pending section to null changes SettingsTab's effect key, so
                    // the section is not opened again when the user later returns to Settings.
                    selectedTab == PulseRoutes.SETTINGS -> SettingsTab(vm, pendingSettingsSection, navigationNonce, snackbarHostState) { pendingSettingsSection = null }
                    selectedTab == PulseRoutes.ACCOUNT -> AccountTab(vm)
                    else -> DialerScreen(
                        dialInput = dialInput,
                        registrationState = registrationState,
                        contacts = contacts,
                        hapticsEnabled = settings.hapticsEnabled,
                        onDigitPress = vm::appendDialChar,
                        onInputChange = vm::setDialInput,
                        onBackspace = vm::backspaceDialInput,
                        onClear = clearDialInput,
                        onPlaceCall = { vm.placeCall() },
                        onLongPressSpeedDial = { vm.placeSpeedDialCall(it) },
                        onAssignSpeedDial = assignSpeedDial::invoke,
                        onClearSpeedDial = clearSpeedDial::invoke,
                        onCallContact = { vm.placeCall(it.sipExtensionOrUri, it.displayName) }
                    )
                }
            }
        }
    }

    // These overlays are composed after the Scaffold whatever the tab, and the battery prompt only
    // after sign-in.
    UpgradeSheet(vm)
    DowngradeAlert(vm)
    StartupPermissionRequest(vm)
    if (settings.isSessionAuthenticated) BatteryPrompt(vm)
}

/**
 * Each registration state maps to one label; Registered adds the transport's name, such as
 * "Registered (TLS)".
 */
private fun registrationLabel(state: SipRegistrationState): String = when (state) {
    is SipRegistrationState.Offline -> "Offline"
    is SipRegistrationState.Registering -> "Registering…"
    is SipRegistrationState.Registered -> "Registered (${state.transport.name})"
    is SipRegistrationState.Error -> "Error: ${state.message}"
}
