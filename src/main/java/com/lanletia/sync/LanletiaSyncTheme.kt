/*
 * Wraps the app's content in a MaterialTheme whose colour scheme is built from LanletiaPalette:
 * the dark set when the system is in dark mode, the light set otherwise.
 */
package com.lanletia.sync

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun LanletiaSyncTheme(content: @Composable () -> Unit) {
    val colorScheme = with(LanletiaPalette) {
        if (isSystemInDarkTheme()) darkColorScheme(
            primary = DarkPrimary, onPrimary = DarkOnPrimary,
            primaryContainer = DarkPrimaryContainer, onPrimaryContainer = DarkOnPrimaryContainer,
            background = DarkBackground, onBackground = DarkOnSurface,
            surface = DarkSurface, onSurface = DarkOnSurface,
            surfaceVariant = DarkSurfaceVariant, onSurfaceVariant = DarkOnSurfaceVariant,
            outline = DarkOutline, outlineVariant = DarkOutlineVariant,
            error = DarkError, errorContainer = DarkErrorContainer, onErrorContainer = DarkError,
        ) else lightColorScheme(
            primary = LightPrimary, onPrimary = LightOnPrimary,
            primaryContainer = LightPrimaryContainer, onPrimaryContainer = LightOnPrimaryContainer,
            background = LightBackground, onBackground = LightOnSurface,
            surface = LightSurface, onSurface = LightOnSurface,
            surfaceVariant = LightSurfaceVariant, onSurfaceVariant = LightOnSurfaceVariant,
            outline = LightOutline, outlineVariant = LightOutlineVariant,
            error = LightError, errorContainer = LightErrorContainer, onErrorContainer = LightError,
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
