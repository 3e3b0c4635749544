package com.example.sip

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.example.diagnostics.DiagnosticCategory
import com.example.diagnostics.DiagnosticLogger
import com.example.domain.model.ActiveCallSession
import com.example.domain.model.CallLifecycleState
import com.example.domain.model.SipCredentials
import com.example.security.AppSettingsPreferences
import com.example.security.SipCredentialVault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Network-change handling: registers the connectivity callback and schedules
// a debounced re-registration or handover when the network moves.
class SipEngine(
    private val context: Context,
    val diagnosticLogger: DiagnosticLogger,
    private val appSettingsPreferences: AppSettingsPreferences,
    private val scope: CoroutineScope,
) {
    private val vault = SipCredentialVault(context)
    private val _activeCall = MutableStateFlow<ActiveCallSession?>(null)

    companion object {
        private const val NETWORK_CHANGE_DEBOUNCE_MS = 450L
    }

    private val registrationMutex = Mutex()
    var activeDialogCallId: String? = null
    private var connectivityCallbackJob: Job? = null
    @Volatile private var lastObservedNetworkHandle: Long? = null

    private fun registerUnifiedNetworkHandoverCallback() {
        // Setup failures are logged rather than thrown, leaving no callback registered.
        runCatching {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Seeding the current handle means the onAvailable delivered for the already-active
            // network at registration matches it and schedules nothing.
            lastObservedNetworkHandle = connectivityManager.activeNetwork?.networkHandle
            val request =
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
            connectivityManager.registerNetworkCallback(
                request,
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        val newHandle = network.networkHandle
                        val prev = lastObservedNetworkHandle
                        lastObservedNetworkHandle = newHandle
                        // With no baseline handle the first network is only recorded; a handover
                        // is scheduled only when the handle actually changes.
                        if (prev != null && prev != newHandle) {
                            scheduleDebouncedHandover("Network switched ($prev -> $newHandle)")
                        }
                    }

                    override fun onLost(network: Network) {
                        // A failure here reads as null, so the loss is ignored.
                        val activeAfterLoss = runCatching { connectivityManager.activeNetwork?.networkHandle }
                            .getOrNull()
                        // A loss with no remaining active network schedules nothing; the next
                        // onAvailable then compares against the stale handle.
                        if (activeAfterLoss != null && activeAfterLoss != lastObservedNetworkHandle) {
                            lastObservedNetworkHandle = activeAfterLoss
                            scheduleDebouncedHandover("Primary network lost; switching to $activeAfterLoss")
                        }
                    }
                },
            )
        }.onFailure { error ->
            diagnosticLogger.log(
                DiagnosticCategory.NETWORK,
                "NetworkCallback setup note",
                error.message ?: "unavailable",
            )
        }
    }

    // Cancels any pending run, then after the debounce either hands over the live
    // call or re-registers under the registration lock.
    private fun scheduleDebouncedHandover(reason: String) {
        // Each callback replaces the pending job, so a burst of changes yields one run 450 ms
        // after the last one.
        connectivityCallbackJob?.cancel()
        connectivityCallbackJob =
            scope.launch {
                delay(NETWORK_CHANGE_DEBOUNCE_MS)
                // An unreadable setting counts as not authenticated.
                val authenticated = runCatching { appSettingsPreferences.settingsFlow.first().isSessionAuthenticated }.getOrElse { false }
                if (!authenticated) return@launch
                val creds = runCatching { vault.decryptForSession() }.getOrNull() ?: return@launch
                if (!creds.isValidForRegistration()) return@launch

                val call = _activeCall.value
                // Only an ACTIVE or ON_HOLD call that is the current dialog is handed over; any
                // other state falls through to re-registration.
                val canHandover =
                    call != null &&
                        (call.state == CallLifecycleState.ACTIVE || call.state == CallLifecycleState.ON_HOLD) &&
                        activeDialogCallId == call.callId
                // The repeated null check lets the compiler smart-cast call.
                if (canHandover && call != null) {
                    performActiveCallNetworkHandover(call, creds, reason)
                    // A handover replaces re-registration for this change.
                    return@launch
                }
                registrationMutex.withLock {
                    diagnosticLogger.log(DiagnosticCategory.NETWORK, "Network change: re-registering SIP", reason)
                    registerWithCredentials(creds)
                }
            }
    }
}
