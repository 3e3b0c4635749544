/*
 * Stages of the Bluetooth SCO link, each with a short display label.
 */
package com.example.domain.model

enum class BluetoothScoState(val label: String) {
    UNAVAILABLE("No Bluetooth"),
    DISCONNECTED("HFP Ready"),
    CONNECTING("Connecting SCO..."),
    CONNECTED("SCO Active"),
}
