/*
 * Cleanup object for a Compose DisposableEffect that unregisters the given lifecycle observer from
 * the owner's lifecycle.
 */
package com.example

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class PulseSipRootObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // The owner is held, so the observer is removed from the same lifecycle even if it is
        // called later.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
