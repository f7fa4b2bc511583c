/*
 * Renders the body of a settings card inside a Column, with three chips for a theme mode string,
 * six round swatches for an accent colour int, and a switch for whether the sidebar starts
 * collapsed. Theme mode and accent are read from ThemeManager on each composition and written back
 * through its setters together with the context. The sidebar flag is copied once from AppPrefs
 * into remembered local state, and each toggle updates both. Because invoke extends ColumnScope,
 * it can only be called from inside a Column's content.
 */
package com.brironor.app.ui.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brironor.app.ui.theme.ThemeManager
import com.brironor.app.util.AppPrefs

/** Karteninhalt für Design-Modus, Akzentfarbe und Sidebar-Startzustand. */
class DesignCardContent(private val context: Context) {

    /**
     * The chip or swatch shown as selected is the one whose value equals the current ThemeManager
     * value.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        val themeMode = ThemeManager.themeMode
        val accent = ThemeManager.accentColor

        Text("Design-Modus", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Text(
            "Wechsel sofort – kein Neustart nötig",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(6.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pair is a stored value and its label. For example, tapping "Hell" passes
            // "light" to setThemeMode, and that chip is selected only while themeMode equals
            // "light". Any other stored string leaves every chip unselected.
            listOf("system" to "System", "light" to "Hell", "dark" to "Dunkel").forEach { (v, l) ->
                val selected = themeMode == v
                // The click lambda is remembered per context and value, so the same instance is
                // reused across recompositions.
                FilterChip(
                    selected = selected,
                    onClick = remember(context, v) { { ThemeManager.setThemeMode(context, v) } },
                    label = { Text(l) },
                    shape = RoundedCornerShape(14.dp)
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        Text("Akzentfarbe – sofort", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.padding(top = 6.dp)
        ) {
            // A swatch is marked only when accent equals one of these ints exactly. Otherwise all
            // six stay at the small size with no check.
            listOf(
                0xFF1F6FEB.toInt(), 0xFF0EA5E9.toInt(), 0xFF10B981.toInt(),
                0xFFF59E0B.toInt(), 0xFFEF4444.toInt(), 0xFF8B5CF6.toInt()
            ).forEach { colorInt ->
                val sel = accent == colorInt
                // The selected swatch grows from 38 to 42 dp. Clipping comes before background and
                // clickable, so both the fill and the click feedback follow the circle.
                Box(
                    modifier = Modifier
                        .size(if (sel) 42.dp else 38.dp)
                        .clip(CircleShape)
                        .background(Color(colorInt))
                        .clickable(onClick = remember(context, colorInt) {
                            { ThemeManager.setAccentColor(context, colorInt) }
                        })
                ) {
                    if (sel) {
                        Icon(
                            Icons.Filled.Check, null,
                            modifier = Modifier.align(Alignment.Center).size(18.dp),
                            tint = Color.White
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // This remember has no key, so the preference is read only on first composition. A change
        // made elsewhere is not picked up until this content leaves and re-enters composition.
        var sidebarCollapsed by remember { mutableStateOf(AppPrefs.sidebarCollapsed(context)) }
        ModernSwitch(
            "Sidebar eingeklappt starten",
            "Schmale Icon-Leiste auf Tablets",
            sidebarCollapsed,
            remember(context) {
                { checked: Boolean ->
                    sidebarCollapsed = checked
                    // Local state changes first so the switch redraws immediately, and AppPrefs
                    // then keeps the choice for the next start.
                    AppPrefs.setSidebarCollapsed(context, checked)
                }
            }
        )
    }
}
