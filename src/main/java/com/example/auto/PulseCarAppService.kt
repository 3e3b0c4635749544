package com.example.auto

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.R
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/**
 * Car App Library entry point. Returns the [PulseCarSession] instance used by
 * the Android Auto host.
 */
class PulseCarAppService : CarAppService() {

    /**
     * Debuggable builds accept any host. Release builds accept only the hosts listed in the
     * allowlist resource.
     */
    override fun createHostValidator(): HostValidator {
        return if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(R.array.hosts_allowlist_sample)
                .build()
        }
    }

    /**
     * Each host connection gets a new session.
     */
    override fun onCreateSession(): Session = PulseCarSession()
}
