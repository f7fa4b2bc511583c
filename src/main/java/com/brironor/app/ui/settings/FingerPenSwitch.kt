/*
 * Settings toggle for drawing with a finger. It reads the stored preference into local Compose
 * state, shows that state in a labelled switch, and on each change updates both the local state
 * and the stored preference.
 */
package com.brironor.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.brironor.app.util.AppPrefs

@Composable
fun ColumnScope.FingerPenSwitch(context: Context) {
    // remember keeps the preference from being read again on every recomposition.
    var finger by remember { mutableStateOf(AppPrefs.fingerPenEnabled(context)) }
    ModernSwitch(
        "Mit Finger zeichnen",
        "Für Geräte ohne Stift",
        finger
    ) {
        finger = it
        AppPrefs.setFingerPenEnabled(context, it)
    }
}
