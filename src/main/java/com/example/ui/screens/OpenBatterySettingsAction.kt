package com.example.ui.screens

import android.content.Context

internal class OpenBatterySettingsAction(
    private val context: Context,
) : () -> Unit {
    /**
     * Wraps openBatterySettings as a no-argument callback bound to one Context.
     */
    override fun invoke() {
        openBatterySettings(context)
    }
}
