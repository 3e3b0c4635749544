/*
 * Tracks whether any of the app's activities is started by counting onActivityStarted and
 * onActivityStopped callbacks. It publishes the result as a StateFlow that turns true on the first
 * start and false when the count falls back to zero. The other callbacks do nothing, and the count
 * only moves while this object is registered as the Application's lifecycle callbacks.
 */
package com.example.service

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppLifecycleTracker : Application.ActivityLifecycleCallbacks {
    private val startedCount = AtomicInteger(0)
    private val _isForeground = MutableStateFlow(false)
    val isForeground: StateFlow<Boolean> = _isForeground.asStateFlow()

    /**
     * Reads the current flag synchronously, for callers that do not collect the flow.
     */
    fun isInForegroundNow(): Boolean = _isForeground.value

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
        if (startedCount.incrementAndGet() > 0) {
            _isForeground.value = true
        }
    }
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {
        // A stop without a matching start would drive the counter negative; coerceAtLeast treats
        // that as zero, and set(0) resets it so the next start counts from 1.
        if (startedCount.decrementAndGet().coerceAtLeast(0) == 0) {
            startedCount.set(0)
            _isForeground.value = false
        }
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
