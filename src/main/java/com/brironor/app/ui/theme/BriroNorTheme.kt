/*
 * Reads the theme mode and accent from ThemeManager and turns them into a Material 3 light or dark
 * colour scheme, then wraps the app content in MaterialTheme. Reading Compose state here means
 * that changing the mode or the accent recomposes this theme.
 */
package com.brironor.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Material 3 light or dark colours after [ThemeManager.themeMode], with the accent as primary. */
@Composable
fun BriroNorTheme(content: @Composable () -> Unit) {
    // Any other mode string, such as "system" or an unknown stored value, follows the device's
    // dark-mode setting.
    val dark = when (ThemeManager.themeMode) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    val accent = Color(ThemeManager.accentColor)
    val colors = if (dark) {
        darkColorScheme(primary = accent, secondary = accent, onPrimary = Color.White)
    } else {
        lightColorScheme(primary = accent, secondary = accent, onPrimary = Color.White)
    }
    MaterialTheme(colorScheme = colors, content = content)
}
