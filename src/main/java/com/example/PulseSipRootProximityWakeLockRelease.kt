/*
 * Cleanup object for a Compose DisposableEffect that releases a proximity wake lock if it is still
 * held.
 */
package com.example

import android.os.PowerManager
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

internal class PulseSipRootProximityWakeLockRelease(
    private val proximityWakeLock: Ref.ObjectRef<PowerManager.WakeLock?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The lock is read from the shared reference at dispose time, so a lock set after this
        // object was built is still seen; releasing an unheld lock throws, hence the isHeld check.
        if (proximityWakeLock.element?.isHeld == true) {
            proximityWakeLock.element?.release()
        }
    }
}
