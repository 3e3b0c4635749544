package com.example.service

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import com.example.PulseSipApplication
import com.example.domain.model.SipRegistrationState
import com.example.sip.SipEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Always-On background standby (Pro): a foreground service that keeps the standby notification
 * posted with the registration state, runs the engine's doze-safe keep-alive on the battery-adapted
 * heartbeat and hands default-network changes to the engine. SipEngine starts it only for Pro users.
 */
class SipKeepaliveService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var standbyJob: Job? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val container = (applicationContext as? PulseSipApplication)?.container
        if (intent?.action == "com.example.action.STOP_STANDBY" || container == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        val sipEngine = container.sipEngine
        // startForeground comes first: the system allows only a few seconds after
        // startForegroundService.
        val notification = PulseNotificationHelper.buildStandbyNotification(this, statusText(sipEngine.registrationState.value))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(PulseNotificationHelper.STANDBY_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(PulseNotificationHelper.STANDBY_NOTIFICATION_ID, notification)
        }
        registerNetworkCallback(sipEngine)

        // A repeated start (forceRefresh, or a repost after the notification was swiped) replaces
        // the running loops.
        standbyJob?.cancel()
        standbyJob = scope.launch {
            launch {
                val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                sipEngine.registrationState.collect { state ->
                    notificationManager.notify(
                        PulseNotificationHelper.STANDBY_NOTIFICATION_ID,
                        PulseNotificationHelper.buildStandbyNotification(this@SipKeepaliveService, statusText(state))
                    )
                }
            }
            while (isActive) {
                delay(container.batteryPowerMonitor.batteryState.value.effectiveHeartbeatIntervalSec * 1000L)
                sipEngine.performDozeSafeKeepalive()
            }
        }
        return START_STICKY
    }

    private fun registerNetworkCallback(sipEngine: SipEngine) {
        if (networkCallback != null) return
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // The callback reports the current network once on registration; only a different one
        // counts as a change.
        var current: Network? = connectivityManager.activeNetwork
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (network == current) return
                current = network
                sipEngine.onNetworkChanged()
            }
        }
        runCatching { connectivityManager.registerDefaultNetworkCallback(callback) }
            .onSuccess { networkCallback = callback }
    }

    private fun statusText(state: SipRegistrationState): String = when (state) {
        is SipRegistrationState.Registered -> "Registered · ${state.sipUri} (${state.transport.name})"
        is SipRegistrationState.Registering -> "Connecting to ${state.targetUri}…"
        is SipRegistrationState.Error -> "Reconnecting · ${state.message}"
        SipRegistrationState.Offline -> "Offline"
    }

    override fun onDestroy() {
        scope.cancel()
        networkCallback?.let { callback ->
            runCatching { (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(callback) }
        }
        networkCallback = null
        (applicationContext as? PulseSipApplication)?.container?.sipEngine?.markStandbyServiceStopped()
        super.onDestroy()
    }
}
