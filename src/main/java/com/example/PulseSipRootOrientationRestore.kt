/*
 * Cleanup object for a Compose DisposableEffect that puts back the stored requested orientation on
 * the activity.
 */
package com.example

import androidx.compose.runtime.DisposableEffectResult
import androidx.fragment.app.FragmentActivity

internal class PulseSipRootOrientationRestore(
    private val activity: FragmentActivity?,
    private val originalRequestedOrientation: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        // If either value is null, the activity's orientation is left unchanged.
        if (activity != null && originalRequestedOrientation != null) {
            activity.requestedOrientation = originalRequestedOrientation
        }
    }
}
