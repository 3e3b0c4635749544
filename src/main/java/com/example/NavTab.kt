/*
 * Holds one navigation tab's route, label resource, and selected and unselected icons.
 */
package com.example

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavTab(
    val route: String,
    val labelRes: Int,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
)
