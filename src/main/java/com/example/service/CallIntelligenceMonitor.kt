/*
 * Samples connectivity roughly every 15 seconds on an IO coroutine, turns each sample into a
 * quality snapshot, and after sustained poor quality asks a caller-supplied callback to move to
 * another transport. start stores the probe target and callback and launches one loop. Each pass
 * of evaluateNow reads ConnectivityManager and WifiManager, times a TCP connect, and passes those
 * readings to the pure companion function evaluateNetworkWindow, which folds them into the
 * previous snapshot. The snapshot StateFlow is the shared state: each evaluation reads its prior
 * value to carry the poor-quality start time forward, and setEnabled also rewrites it.
 */
package com.example.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.example.domain.model.CallIntelligenceSnapshot
import com.example.domain.model.NetworkTransportType
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Periodic network-quality evaluation + automatic transport switching.
 */
class CallIntelligenceMonitor(private val context: Context) {

    /**
     * The SupervisorJob keeps the scope usable if the loop coroutine fails, so a later start can
     * launch a new loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Null after stop; start checks isActive on it so repeated calls update settings without
     * launching a second loop.
     */
    private var probeJob: Job? = null

    private val _snapshot = MutableStateFlow(CallIntelligenceSnapshot())
    val snapshot: StateFlow<CallIntelligenceSnapshot> = _snapshot.asStateFlow()

    @Volatile
    private var enabled = true
    @Volatile
    private var targetHost = DEFAULT_PROBE_HOST
    @Volatile
    private var targetPort = DEFAULT_PROBE_PORT

    /**
     * Runs on whatever thread calls evaluateNow, which for the periodic loop is an IO dispatcher
     * thread.
     */
    @Volatile
    private var onSwitchTriggered: ((NetworkTransportType, String) -> Unit)? = null

    fun start(
        sipHost: String = DEFAULT_PROBE_HOST,
        sipPort: Int = DEFAULT_PROBE_PORT,
        isEnabled: Boolean = true,
        onAutoSwitch: (NetworkTransportType, String) -> Unit
    ) {
        // A blank host or a port outside 1..65535, such as 0 or 70000, falls back to the default
        // target.
        targetHost = sipHost.ifBlank { DEFAULT_PROBE_HOST }
        targetPort = sipPort.takeIf { it in 1..65535 } ?: DEFAULT_PROBE_PORT
        enabled = isEnabled
        onSwitchTriggered = onAutoSwitch
        // The settings above are applied even when a loop is already running; only the launch is
        // skipped.
        if (probeJob?.isActive == true) return
        // The first evaluation runs at once, then one runs every 15 s plus probe time; delay is
        // cancellable, so stop ends the loop during the wait.
        probeJob = scope.launch {
            while (isActive) {
                evaluateNow()
                delay(15_000)
            }
        }
    }

    fun setEnabled(isEnabled: Boolean) {
        enabled = isEnabled
        if (!isEnabled) {
            // Clearing the poor-quality window means re-enabling starts the five-minute count from
            // zero; turning it back on changes nothing until the next evaluation.
            _snapshot.value = _snapshot.value.copy(
                isCurrentNetworkPoor = false,
                poorSinceEpochMs = null,
                poorDurationMs = 0L,
                autoSwitchRecommendation = null,
                lastSwitchReason = "Call Intelligence disabled"
            )
        }
    }

    /**
     * Unlike start, invalid values are ignored here and the current target is kept.
     */
    fun updateTarget(host: String, port: Int) {
        if (host.isNotBlank()) targetHost = host
        if (port in 1..65535) targetPort = port
    }

    suspend fun evaluateNow() {
        // Without a ConnectivityManager the snapshot is left unchanged.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val wifiMgr = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

        val activeNet = cm.activeNetwork
        val activeCaps = activeNet?.let { cm.getNetworkCapabilities(it) }
        // Wi-Fi is tested before cellular, so a network reporting both transports counts as WIFI.
        val activeTransport = when {
            activeCaps == null -> NetworkTransportType.NONE
            activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkTransportType.WIFI
            activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkTransportType.CELLULAR
            else -> NetworkTransportType.OTHER
        }

        // Availability also counts non-active networks with internet capability, so a standby
        // cellular link can become a switch target.
        val allNetworks = cm.allNetworks
        var wifiAvailable = activeTransport == NetworkTransportType.WIFI
        var cellularAvailable = activeTransport == NetworkTransportType.CELLULAR

        for (network in allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ) {
                wifiAvailable = true
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ) {
                cellularAvailable = true
            }
        }

        // Only plausible RSSI readings (-120..-1 dBm) are kept.
        val wifiRssi: Int? = if (wifiAvailable) {
            runCatching { wifiMgr?.connectionInfo?.rssi }.getOrNull()?.takeIf { it in -120..-1 }
        } else {
            null
        }

        // Latency is probed once and attributed to the active transport.
        val activeLatency = measureTcpProbeLatencyMs(targetHost, targetPort)
            ?: measureTcpProbeLatencyMs(DEFAULT_PROBE_HOST, DEFAULT_PROBE_PORT)
        // Only the active transport gets the latency; for NONE or OTHER both values are null.
        val wifiLatency = if (activeTransport == NetworkTransportType.WIFI) activeLatency else null
        val cellLatency = if (activeTransport == NetworkTransportType.CELLULAR) activeLatency else null

        // Wall-clock time, stored in the snapshot and used to measure how long quality has stayed
        // poor.
        val nowMs = System.currentTimeMillis()
        val next = evaluateNetworkWindow(
            previous = _snapshot.value,
            activeTransport = activeTransport,
            wifiAvailable = wifiAvailable,
            wifiRssiDbm = wifiRssi,
            wifiLatencyMs = wifiLatency,
            cellularAvailable = cellularAvailable,
            cellularLatencyMs = cellLatency,
            nowEpochMs = nowMs,
            intelligenceEnabled = enabled
        )
        _snapshot.value = next

        val switchTarget = next.autoSwitchRecommendation
        // The callback fires only when the recommendation differs from the current transport;
        // since a switch restarts the poor window, another trigger needs a full new window.
        if (enabled && switchTarget != null && switchTarget != activeTransport) {
            onSwitchTriggered?.invoke(
                switchTarget,
                next.lastSwitchReason
            )
        }
    }

    /**
     * Returns the connect time in ms with a 1500 ms connect timeout, or null on any failure such
     * as an unresolvable host, refusal or timeout. Name resolution in InetSocketAddress falls
     * inside the timed span but outside that timeout, and a sub-millisecond connect is reported as
     * 1.
     */
    private fun measureTcpProbeLatencyMs(host: String, port: Int): Int? = runCatching {
        val start = System.nanoTime()
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), 1500)
        }
        ((System.nanoTime() - start) / 1_000_000L).toInt().coerceAtLeast(1)
    }.getOrNull()

    /**
     * The scope stays alive and the last snapshot is kept, so start can launch the loop again.
     */
    fun stop() {
        probeJob?.cancel()
        probeJob = null
    }

    companion object {
        /**
         * Fallback probe target, 1.1.1.1:53 in the app. The JVM system properties
         * pulsesip.probe.host and pulsesip.probe.port point it elsewhere (loopback in tests).
         */
        val DEFAULT_PROBE_HOST: String = System.getProperty("pulsesip.probe.host") ?: "1.1.1.1"
        /**
         * A property value that does not parse as an Int falls back to the built-in port.
         */
        val DEFAULT_PROBE_PORT: Int = System.getProperty("pulsesip.probe.port")?.toIntOrNull() ?: 53

        /** Sustained poor quality window before auto-switch (5 minutes). */
        const val SWITCH_THRESHOLD_MS = 5 * 60 * 1000L

        /** Latency above which a path is considered degraded. */
        const val POOR_LATENCY_MS = 180

        /** RSSI below this marks Wi-Fi as poor (dBm). */
        const val POOR_WIFI_RSSI_DBM = -78

        /**
         * Pure evaluation of one network sample against the previous snapshot.
         */
        fun evaluateNetworkWindow(
            previous: CallIntelligenceSnapshot,
            activeTransport: NetworkTransportType,
            wifiAvailable: Boolean,
            wifiRssiDbm: Int?,
            wifiLatencyMs: Int?,
            cellularAvailable: Boolean,
            cellularLatencyMs: Int?,
            nowEpochMs: Long,
            intelligenceEnabled: Boolean
        ): CallIntelligenceSnapshot {
            // For NONE and OTHER, whichever latency was supplied is used, Wi-Fi first.
            val activeLatency = when (activeTransport) {
                NetworkTransportType.WIFI -> wifiLatencyMs
                NetworkTransportType.CELLULAR -> cellularLatencyMs
                else -> wifiLatencyMs ?: cellularLatencyMs
            }
            // Wi-Fi is poor on weak RSSI, high latency or a failed probe; for example RSSI -80
            // with 40 ms latency is poor. Cellular uses the latency rules only, NONE is always
            // poor, and OTHER is poor only on a measured latency of 180 ms or more, so a missing
            // latency counts as fine.
            val isPoor = when (activeTransport) {
                NetworkTransportType.WIFI ->
                    (wifiRssiDbm != null && wifiRssiDbm <= POOR_WIFI_RSSI_DBM) ||
                        (activeLatency != null && activeLatency >= POOR_LATENCY_MS) ||
                        activeLatency == null
                NetworkTransportType.CELLULAR ->
                    (activeLatency != null && activeLatency >= POOR_LATENCY_MS) || activeLatency == null
                NetworkTransportType.NONE -> true
                NetworkTransportType.OTHER ->
                    activeLatency != null && activeLatency >= POOR_LATENCY_MS
            }

            // While disabled, readings and isPoor are still recorded, but the window and
            // recommendation are cleared; preferredTransport and lastSwitchReason keep their
            // previous values.
            if (!intelligenceEnabled) {
                return previous.copy(
                    activeTransport = activeTransport,
                    wifiAvailable = wifiAvailable,
                    wifiRssiDbm = wifiRssiDbm,
                    wifiLatencyMs = wifiLatencyMs,
                    cellularAvailable = cellularAvailable,
                    cellularLatencyMs = cellularLatencyMs,
                    isCurrentNetworkPoor = isPoor,
                    poorSinceEpochMs = null,
                    poorDurationMs = 0L,
                    autoSwitchRecommendation = null
                )
            }

            // A single healthy sample resets the window, so the five-minute count restarts from
            // the next poor sample; the reason shows 0ms when latency is unknown.
            if (!isPoor) {
                return previous.copy(
                    activeTransport = activeTransport,
                    preferredTransport = activeTransport,
                    wifiAvailable = wifiAvailable,
                    wifiRssiDbm = wifiRssiDbm,
                    wifiLatencyMs = wifiLatencyMs,
                    cellularAvailable = cellularAvailable,
                    cellularLatencyMs = cellularLatencyMs,
                    isCurrentNetworkPoor = false,
                    poorSinceEpochMs = null,
                    poorDurationMs = 0L,
                    autoSwitchRecommendation = null,
                    lastSwitchReason = "${activeTransport.label} healthy (${activeLatency ?: 0}ms)"
                )
            }

            // On the first poor sample poorSince becomes now and the duration 0. With poorSince
            // 1,000,000 and now 1,200,000 the duration is 200,000 ms; the clamp keeps a backward
            // clock step from giving a negative value.
            val poorDuration = (nowEpochMs - (previous.poorSinceEpochMs ?: nowEpochMs)).coerceAtLeast(0L)
            val poorSince = previous.poorSinceEpochMs ?: nowEpochMs
            // The alternate must be available; from NONE or OTHER, Wi-Fi is preferred over
            // cellular.
            val alternate = when (activeTransport) {
                NetworkTransportType.WIFI ->
                    if (cellularAvailable) NetworkTransportType.CELLULAR else null
                NetworkTransportType.CELLULAR ->
                    // Only move back to Wi-Fi when its signal is clearly above the poor threshold.
                    if (wifiAvailable && (wifiRssiDbm == null || wifiRssiDbm > -72)) {
                        NetworkTransportType.WIFI
                    } else null
                else ->
                    if (wifiAvailable) NetworkTransportType.WIFI
                    else if (cellularAvailable) NetworkTransportType.CELLULAR
                    else null
            }

            // The comparison is strict: if samples are 15 s apart, one 300 s after the first poor
            // sample gives exactly 300,000 ms and does not switch, and the next, near 315 s, does.
            val shouldSwitch = poorDuration > SWITCH_THRESHOLD_MS && alternate != null
            // Minutes are floored, so 315,000 ms reads "5m+"; the countdown for 120,000 ms is
            // (300,000 - 120,000) / 1000 = 180s.
            val reason = when {
                shouldSwitch ->
                    "Auto-switched from ${activeTransport.label} to ${alternate?.label} after ${poorDuration / 60_000}m+ poor quality"
                alternate == null ->
                    "${activeTransport.label} degraded; no better alternate transport available"
                else ->
                    "${activeTransport.label} degraded — switching to ${alternate.label} in ${((SWITCH_THRESHOLD_MS - poorDuration) / 1000).coerceAtLeast(0)}s if unrecovered"
            }

            // On a switch the window restarts at now with duration 0, so the recommendation lasts
            // for this one snapshot; lastSwitchEpochMs changes only on a switch.
            return previous.copy(
                activeTransport = activeTransport,
                preferredTransport = if (shouldSwitch && alternate != null) alternate else activeTransport,
                wifiAvailable = wifiAvailable,
                wifiRssiDbm = wifiRssiDbm,
                wifiLatencyMs = wifiLatencyMs,
                cellularAvailable = cellularAvailable,
                cellularLatencyMs = cellularLatencyMs,
                isCurrentNetworkPoor = true,
                poorSinceEpochMs = if (shouldSwitch) nowEpochMs else poorSince,
                poorDurationMs = if (shouldSwitch) 0L else poorDuration,
                autoSwitchRecommendation = if (shouldSwitch) alternate else null,
                lastSwitchReason = reason,
                lastSwitchEpochMs = if (shouldSwitch) nowEpochMs else previous.lastSwitchEpochMs
            )
        }
    }
}
