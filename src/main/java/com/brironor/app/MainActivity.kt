/*
 * Hosts the Compose UI, keeps the system-bar contrast matched to the chosen theme and hands
 * incoming intent URIs to ImportManager. A themeMode of "light" or "dark" overrides the system,
 * and any other value follows the system night setting. That setting is read through
 * isSystemInDarkTheme during composition, and through the configuration uiMode mask in onResume
 * and when focus returns. The launch intent and later ones both reach ImportManager.handleUri with
 * their data, which may be null.
 */
package com.brironor.app

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.core.view.WindowCompat
import com.brironor.app.data.ImportManager
import com.brironor.app.ui.NotesAppRoot
import com.brironor.app.ui.theme.BriroNorTheme
import com.brironor.app.ui.theme.ThemeManager
import com.brironor.app.util.Immersive

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContent and the lifecycle checks, since all of them read
        // ThemeManager.themeMode.
        ThemeManager.init(this)

        // Enable edge-to-edge; let Compose handle padding/insets
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Bar colors are adapted after the first composition
        Immersive.enable(this, false)

        // Handle Share/ACTION_VIEW intent from cold start
        ImportManager.handleUri(intent.data)

        setContent {
            BriroNorTheme {
                // Determine if dark mode is active for proper status-bar contrast
                val dark = when (ThemeManager.themeMode) {
                    "light" -> false
                    "dark" -> true
                    else -> isSystemInDarkTheme()
                }
                // Keyed on dark, so the bars update after the first composition and again only
                // when the resolved mode flips.
                LaunchedEffect(dark) {
                    // Foreground (icons/text) adapts to background
                    Immersive.setLightBars(this@MainActivity, !dark)
                }
                NotesAppRoot()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-apply status bar appearance on resume
        val isDark = when (ThemeManager.themeMode) {
            "light" -> false
            "dark" -> true
            else -> (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }
        Immersive.enable(this, !isDark)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus repeats the resume logic with the same not-dark flag that setLightBars
        // receives.
        if (hasFocus) {
            val isDark = when (ThemeManager.themeMode) {
                "light" -> false
                "dark" -> true
                else -> (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            }
            Immersive.enable(this, !isDark)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one rather than the launch
        // intent.
        setIntent(intent)
        ImportManager.handleUri(intent.data)
    }
}
