/*
 * Wraps content in Material 3 with one fixed dark color scheme built from the palette, so no light
 * or system-dependent variant exists.
 */
package com.fenbelia.fm.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not passed here, such as error or outline, keep darkColorScheme's default values.
 */
private val DarkColorScheme = darkColorScheme(
    primary = NeonCyan,
    onPrimary = MidnightBg,
    secondary = NeonMagenta,
    onSecondary = TextPrimary,
    tertiary = NeonYellow,
    background = MidnightBg,
    onBackground = TextPrimary,
    surface = SurfaceCard,
    onSurface = TextPrimary
)

@Composable
fun Radio61Theme(
    content: @Composable () -> Unit
) {
    // Enforced dark theme
    MaterialTheme(
        colorScheme = DarkColorScheme,
        content = content
    )
}
