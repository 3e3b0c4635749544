package com.example.sip

import com.example.domain.model.AudioRoute

/**
 * Picks the route a speaker or Bluetooth toggle moves to from the outputs that are connected.
 */
internal object BluetoothHeadsetManager {
    /** Speaker on goes to the speaker; speaker off returns to a headset (Bluetooth first), else the earpiece. */
    fun resolveSpeakerToggleTarget(
        currentRoute: AudioRoute,
        hasOutputBluetooth: Boolean,
        hasOutputWired: Boolean
    ): AudioRoute = when {
        currentRoute != AudioRoute.SPEAKER -> AudioRoute.SPEAKER
        hasOutputBluetooth -> AudioRoute.BLUETOOTH
        hasOutputWired -> AudioRoute.WIRED_HEADSET
        else -> AudioRoute.EARPIECE
    }

    /** Bluetooth off returns to a wired headset, else the earpiece; otherwise moves to Bluetooth if connected. */
    fun resolveBluetoothToggleTarget(
        currentRoute: AudioRoute,
        hasOutputBluetooth: Boolean,
        hasOutputWired: Boolean
    ): AudioRoute = when {
        currentRoute == AudioRoute.BLUETOOTH -> if (hasOutputWired) AudioRoute.WIRED_HEADSET else AudioRoute.EARPIECE
        hasOutputBluetooth -> AudioRoute.BLUETOOTH
        else -> currentRoute
    }
}
