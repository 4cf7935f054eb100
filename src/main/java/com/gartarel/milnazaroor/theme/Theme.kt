/*
 * Wraps composable content in a MaterialTheme built from one fixed dark color scheme and the
 * shared Typography from Type.kt.
 */
package com.gartarel.milnazaroor.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only these slots are set; every other Material slot keeps the default value that darkColorScheme
 * gives it.
 */
private val DarkColorScheme = darkColorScheme(
    primary          = MzColors.Primary,
    onPrimary        = Color(0xFF021015),
    secondary        = MzColors.Secondary,
    background       = MzColors.Background,
    onBackground     = MzColors.TextPrimary,
    surface          = MzColors.Surface,
    onSurface        = MzColors.TextPrimary,
    error            = MzColors.Error,
    outline          = MzColors.Border
)

@Composable
fun MilnazaroorTheme(content: @Composable () -> Unit) {
    // No light scheme or dynamic color is chosen, so the same dark scheme applies whatever the
    // system theme is.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography  = Typography,
        content     = content
    )
}
