/*
 * Sets the shared disposal flag, then unbinds any bound camera provider and shuts down the
 * executor. Each cleanup step is wrapped separately so that one failing does not stop the other.
 */
package com.example.ui.components

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

// Releases the camera and its executor when the scanner leaves composition.
class CameraDisposer(
    private val isDisposed: AtomicBoolean,
    private val scope: DisposableEffectScope,
    private val boundProvider: MutableState<ProcessCameraProvider?>,
    private val cameraExecutor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        // Set before teardown so any code sharing this AtomicBoolean sees disposal first.
        isDisposed.set(true)
        // A null provider skips unbinding, and any exception is swallowed so the executor shutdown
        // still runs.
        scope.runCatching { boundProvider.value?.unbindAll() }
        scope.runCatching { cameraExecutor.shutdownNow() }
    }
}
