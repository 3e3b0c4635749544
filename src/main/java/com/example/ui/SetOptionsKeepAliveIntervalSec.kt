package com.example.ui

import kotlin.ranges.coerceIn

/** Stores the SIP OPTIONS ping interval, clamped to 5..120 seconds. */
suspend fun PulseSipViewModel.storeOptionsKeepAliveIntervalSec(seconds: Int) {
    // Out-of-range values are stored at the nearest bound, e.g. 300 becomes 120.
    val clamped = seconds.coerceIn(5, 120)
    appSettingsPrefs.setOptionsKeepAliveIntervalSec(clamped)
    _snackbarEvents.tryEmit("SIP OPTIONS ping interval set to ${clamped}s.")
}
