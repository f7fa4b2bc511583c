package com.brironor.app.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brironor.app.util.AppPrefs

/**
 * Theme mode ("system", "light", "dark") and accent colour, kept in AppPrefs and held as Compose
 * state, so a change recomposes the whole app.
 */
object ThemeManager {
    var themeMode by mutableStateOf("system")
        private set
    var accentColor by mutableIntStateOf(0xFF1F6FEB.toInt())
        private set

    fun init(context: Context) {
        themeMode = AppPrefs.themeMode(context)
        accentColor = AppPrefs.accentColor(context)
    }

    fun setThemeMode(context: Context, mode: String) {
        AppPrefs.setThemeMode(context, mode)
        themeMode = mode
    }

    fun setAccentColor(context: Context, color: Int) {
        AppPrefs.setAccentColor(context, color)
        accentColor = color
    }
}
