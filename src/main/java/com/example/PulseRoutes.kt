/*
 * Five constant route strings that name the navigation destinations.
 */
package com.example

internal object PulseRoutes {
    const val DIALER = "dialer"
    const val CONTACTS = "contacts"
    const val CALL_LOGS = "call_logs"
    const val SETTINGS = "settings"
    const val ACCOUNT = "account"
}
