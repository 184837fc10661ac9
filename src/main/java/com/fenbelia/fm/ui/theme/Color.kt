/*
 * Declares the app palette as fixed ARGB constants with the top byte as alpha; Theme.kt maps six
 * into its Material scheme and does not reference the other five.
 */
package com.fenbelia.fm.ui.theme

import androidx.compose.ui.graphics.Color

// ------ THEME PALETTE ------
val MidnightBg = Color(0xFF315EDF)
val SurfaceCard = Color(0xFF141624)
val SurfaceCardPressed = Color(0xFF1D2138)

// Neon Accents
val NeonCyan = Color(0xFF00E5FF)
val NeonGreen = Color(0xFF39FF14)
val NeonMagenta = Color(0xFFF50057)
val NeonYellow = Color(0xFFFFEA00)

// Textual palette
val TextPrimary = Color(0xFFF0F1F7)
val TextSecondary = Color(0xFF8B8EAF)

// Glow and customized elements
val AccentGlow = Color(0x3300E5FF)
val BorderMuted = Color(0xFF232742)
