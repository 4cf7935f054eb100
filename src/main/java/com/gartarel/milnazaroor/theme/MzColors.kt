/*
 * Holds the app's fixed colors as one singleton of fully opaque Compose colors, grouped into
 * backgrounds, accents, text and status. Theme.kt maps most of them into the Material dark color
 * scheme. PrimaryGlow, SecondaryGlow, SurfaceVariant, TextSecondary, TextMuted and Success are not
 * used there.
 */
package com.gartarel.milnazaroor.theme

import androidx.compose.ui.graphics.Color

object MzColors {
    // Backgrounds
    val Background     = Color(0xFF060A0F)
    val Surface        = Color(0xFF0D1520)
    val SurfaceVariant = Color(0xFF131E2E)
    val Border         = Color(0xFF1E2D3D)

    // Accents
    val Primary        = Color(0xFF39D7C7)
    val PrimaryGlow    = Color(0xFF1A3B3E)
    val Secondary      = Color(0xFFFF5E7E)
    val SecondaryGlow  = Color(0xFF421E27)

    // Text
    val TextPrimary    = Color(0xFFF0F6FC)
    val TextSecondary  = Color(0xFF8CA2B5)
    val TextMuted      = Color(0xFF5D7385)

    // Status
    val Success        = Color(0xFF4EFEAA)
    val Error          = Color(0xFFFF5252)
}
