package com.example.ui

/**
 * Forwards a message to the view model's snackbar event flow.
 */
internal class SnackbarEventCollector(private val viewModel: PulseSipViewModel) {
    /**
     * tryEmit never suspends; a message the flow cannot take is not delivered.
     */
    suspend operator fun invoke(eventMsg: String) {
        viewModel._snackbarEvents.tryEmit(eventMsg)
    }
}
