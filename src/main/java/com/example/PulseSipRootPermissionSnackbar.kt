/*
 * Shows a snackbar saying that voicemail calls need microphone permission, and suspends until it
 * is dismissed.
 */
package com.example

import androidx.compose.material3.SnackbarHostState

internal suspend fun showMicrophonePermissionSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Microphone permission is required to call voicemail.")
}
