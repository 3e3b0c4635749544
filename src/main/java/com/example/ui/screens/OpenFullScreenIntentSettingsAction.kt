/*
 * Wraps openFullScreenIntentSettings as a no-argument callback that keeps the given Context.
 */
package com.example.ui.screens

import android.content.Context

internal class OpenFullScreenIntentSettingsAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openFullScreenIntentSettings(context)
    }
}
