/*
 * Immutable record of a headset's name, address and SCO audio state.
 */
package com.example.sip

data class BluetoothHeadsetDevice(
    val name: String,
    val address: String,
    val isScoAudioConnected: Boolean
)
