package com.example.service

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import com.example.PulseSipApplication
import com.example.domain.model.SipRegistrationState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Always-On background standby (Pro): a foreground service that keeps the SIP registration alive
 * while the app is in the background. START_STANDBY posts the standby notification and runs the
 * engine's doze-safe keep-alive on the battery heartbeat, and hands network changes to the engine;
 * STOP_STANDBY stops it. The engine starts it only for a Pro user.
 */
class SipKeepaliveService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var standbyJob: Job? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val container = (applicationContext as PulseSipApplication).container
        if (intent?.action == ACTION_STOP_STANDBY) {
            stopSelf()
            return START_NOT_STICKY
        }
        val engine = container.sipEngine
        val notification = PulseNotificationHelper.buildStandbyNotification(this, statusText(engine.registrationState.value))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(PulseNotificationHelper.STANDBY_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(PulseNotificationHelper.STANDBY_NOTIFICATION_ID, notification)
        }
        if (standbyJob?.isActive != true) {
            standbyJob = scope.launch {
                // The notification text follows the registration state.
                launch {
                    engine.registrationState.collectLatest { state ->
                        runCatching {
                            NotificationManagerCompat.from(this@SipKeepaliveService).notify(
                                PulseNotificationHelper.STANDBY_NOTIFICATION_ID,
                                PulseNotificationHelper.buildStandbyNotification(this@SipKeepaliveService, statusText(state))
                            )
                        }
                    }
                }
                while (isActive) {
                    engine.performDozeSafeKeepalive()
                    delay(container.batteryPowerMonitor.batteryState.value.effectiveHeartbeatIntervalSec.coerceAtLeast(5) * 1000L)
                }
            }
            registerNetworkCallback()
        }
        return START_STICKY
    }

    private fun registerNetworkCallback() {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val engine = (applicationContext as PulseSipApplication).container.sipEngine
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = engine.onNetworkChanged()
        }
        runCatching {
            connectivityManager.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                callback
            )
            networkCallback = callback
        }
    }

    private fun statusText(state: SipRegistrationState): String = when (state) {
        is SipRegistrationState.Registered -> "Registered as ${state.sipUri} · ${state.transport.name}"
        is SipRegistrationState.Registering -> "Registering ${state.targetUri}..."
        is SipRegistrationState.Error -> "Reconnecting: ${state.message}"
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

    companion object {
        const val ACTION_START_STANDBY = "com.example.action.START_STANDBY"
        const val ACTION_STOP_STANDBY = "com.example.action.STOP_STANDBY"
    }
}
