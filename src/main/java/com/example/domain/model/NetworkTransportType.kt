/*
 * Lists network transport kinds, each paired with a fixed display label.
 */
package com.example.domain.model

enum class NetworkTransportType(val label: String) {
    WIFI("Wi-Fi"),
    CELLULAR("LTE / 5G"),
    OTHER("Ethernet / VPN"),
    NONE("No Network")
}
