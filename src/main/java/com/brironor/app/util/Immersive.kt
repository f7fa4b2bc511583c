package com.brironor.app.util

import android.app.Activity
import android.os.Build
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Vollbild-Helfer für Status- und Navigationsleiste.
 *
 *   1) Inhalte laufen hinter die Leisten, beide Leisten sind transparent und
 *      ab API 29 ohne erzwungenen Kontrast-Scrim.
 *   2) Die Leisten werden ausgeblendet und erscheinen nur vorübergehend
 *      beim Wischen vom Rand.
 */
object Immersive {

    fun enable(activity: Activity, isLight: Boolean = false) {
        val window = activity.window
        // Content draws behind the status and navigation bars, so layouts must apply the system
        // bar insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val ic = WindowInsetsControllerCompat(window, window.decorView)
        ic.isAppearanceLightStatusBars = isLight
        ic.isAppearanceLightNavigationBars = isLight
        ic.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        // A swipe from the edge shows the hidden bars only temporarily; they hide again on their
        // own.
        ic.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // The contrast-enforcement properties exist only from API 29 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        window.statusBarColor = android.graphics.Color.TRANSPARENT
    }

    /**
     * Changes only the icon colour of both bars, not whether they are shown.
     */
    fun setLightBars(activity: Activity, isLight: Boolean) {
        val ic = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        ic.isAppearanceLightStatusBars = isLight
        ic.isAppearanceLightNavigationBars = isLight
    }

    /** Status- und Navigationsleiste wieder einblenden. */
    fun showBars(activity: Activity) {
        val ic = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        ic.show(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
    }
}
