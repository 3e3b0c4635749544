/*
 * Acts as a ThemeMode callback that hands the chosen mode to the view model's setThemeMode.
 */
package com.example

import com.example.domain.model.ThemeMode
import com.example.ui.PulseSipViewModel

internal class ThemeModeSetter(
    private val viewModel: PulseSipViewModel
) : (ThemeMode) -> Unit {
    override fun invoke(mode: ThemeMode) {
        viewModel.setThemeMode(mode)
    }
}
