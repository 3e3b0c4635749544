/*
 * Builds the app's Material 3 theme from a ThemeMode. A single boolean, true only for
 * HIGH_CONTRAST_DARK, picks both the semantic color set and the Material color scheme, so the two
 * always change together. The semantic colors and the display refresh data are published through
 * CompositionLocals. MaterialTheme is nested inside that provider, so content can read those
 * locals along with the scheme, the shapes and the typography.
 */
package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

import com.example.domain.model.ThemeMode

/**
 * CompositionLocal holding PulseSip's custom semantic color tokens.
 *
 * Usage:  val colors = LocalPulseColors.current
 */
val LocalPulseColors = staticCompositionLocalOf {
    // Fallback for reads with no PulseSipTheme above them. It holds the same values as the light
    // branch in PulseSipTheme, so light-mode colors look the same inside and outside the theme.
    PulseExtendedColors(
        registered = signalGreen,
        ringing = ringingAmber,
        hangup = hangupRed,
        encrypted = emeraldPrimary,
        surfaceElevated = mintCardSurface
    )
}

/**
 * Scheme for every ThemeMode except HIGH_CONTRAST_DARK. White carries the on-colors for primary,
 * secondary, tertiary and error, while the mint card tones fill the surfaceVariant and surface
 * container slots.
 */
private val GreenWhiteColorScheme = lightColorScheme(
    primary = emeraldPrimary,
    onPrimary = pureWhite,
    primaryContainer = mintContainer,
    onPrimaryContainer = onMintContainer,
    secondary = forestSecondary,
    onSecondary = pureWhite,
    secondaryContainer = forestContainer,
    onSecondaryContainer = onForestContainer,
    tertiary = ringingAmber,
    onTertiary = pureWhite,
    background = pureWhite,
    onBackground = forestInk,
    surface = pureWhite,
    onSurface = forestInk,
    surfaceVariant = mintCardSurface,
    onSurfaceVariant = mutedForest,
    outline = mintOutline,
    error = hangupRed,
    onError = pureWhite,
    surfaceContainer = mintCardSurface,
    surfaceContainerHigh = mintCardElevated,
    surfaceContainerLow = softMintSurface
)

// Used only when ThemeMode.HIGH_CONTRAST_DARK is selected
private val HighContrastDarkColorScheme = darkColorScheme(
    primary = luminousEmerald,
    onPrimary = darkObsidianBg,
    primaryContainer = darkEmeraldContainer,
    onPrimaryContainer = brightMintInk,
    secondary = darkSignalGreen,
    onSecondary = darkObsidianBg,
    secondaryContainer = darkCardHigh,
    onSecondaryContainer = brightMintInk,
    tertiary = darkRingingAmber,
    onTertiary = darkObsidianBg,
    background = darkObsidianBg,
    onBackground = brightMintInk,
    surface = darkObsidianBg,
    onSurface = brightMintInk,
    surfaceVariant = darkCardSurface,
    onSurfaceVariant = secondaryMintInk,
    outline = darkOutline,
    error = darkHangupRed,
    onError = darkObsidianBg,
    surfaceContainer = darkCardSurface,
    surfaceContainerHigh = darkCardHigh,
    surfaceContainerLow = darkElevatedSurface
)

/**
 * Corner radii grow with size: 10dp small, 16dp medium, 24dp large, 32dp extraLarge.
 */
private val PulseShapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(32.dp)
)

/**
 * displayRefreshState defaults to a state built from activeRefreshRateHz. LocalActiveRefreshRate
 * is fed from displayRefreshState.activeHz, so activeRefreshRateHz has no effect when a state is
 * passed explicitly. For example, passing 120f alone yields 120f in both locals.
 */
@Composable
fun PulseSipTheme(
    themeMode: ThemeMode = ThemeMode.LIGHT_EMERALD,
    activeRefreshRateHz: Float = 60f,
    displayRefreshState: DisplayRefreshState = DisplayRefreshState(activeHz = activeRefreshRateHz),
    content: @Composable () -> Unit
) {
    // This is an exact match, so LIGHT_EMERALD and any other mode take the light path.
    val isDarkTheme = themeMode == ThemeMode.HIGH_CONTRAST_DARK

    val extendedColors = if (isDarkTheme) {
        PulseExtendedColors(
            registered = darkSignalGreen,
            ringing = darkRingingAmber,
            hangup = darkHangupRed,
            encrypted = luminousEmerald,
            surfaceElevated = darkCardSurface
        )
    } else {
        PulseExtendedColors(
            registered = signalGreen,
            ringing = ringingAmber,
            hangup = hangupRed,
            encrypted = emeraldPrimary,
            surfaceElevated = mintCardSurface
        )
    }

    // Both refresh locals come from the same state object, so the rate they expose always agrees.
    CompositionLocalProvider(
        LocalPulseColors provides extendedColors,
        LocalActiveRefreshRate provides displayRefreshState.activeHz,
        LocalDisplayRefreshState provides displayRefreshState
    ) {
        val colorScheme =
            if (isDarkTheme) HighContrastDarkColorScheme else GreenWhiteColorScheme

        MaterialTheme(
            colorScheme = colorScheme,
            shapes = PulseShapes,
            typography = Typography,
            content = content
        )
    }
}
