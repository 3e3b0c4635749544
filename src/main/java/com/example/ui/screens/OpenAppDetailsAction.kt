/*
 * Wraps openAppDetails as a no-argument callback bound to the given Context.
 */
package com.example.ui.screens

import android.content.Context

internal class OpenAppDetailsAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openAppDetails(context)
    }
}
