/*
 * Holds a snackbar host and a fixed message; run suspends inside showSnackbar, so it must be
 * called from a coroutine.
 */
package com.example

import androidx.compose.material3.SnackbarHostState

internal class ShowSnackbarAction(
    private val snackbarHostState: SnackbarHostState,
    private val msg: String
) {
    suspend fun run() {
        snackbarHostState.showSnackbar(msg)
    }
}
