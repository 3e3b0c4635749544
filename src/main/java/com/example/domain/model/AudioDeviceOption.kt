/*
 * One selectable audio device, with its route and whether it is an input.
 */
package com.example.domain.model

data class AudioDeviceOption(
    val id: Int,
    val name: String,
    val route: AudioRoute,
    val isInput: Boolean,
)
