/*
 * Names the four paths a device option can route audio through.
 */
package com.example.domain.model

enum class AudioRoute {
    EARPIECE,
    SPEAKER,
    BLUETOOTH,
    WIRED_HEADSET,
}
