/*
 * Renders two preference pickers inside a caller's column: a default view mode for folders and a
 * sort order. Both values are read from AppPrefs into Compose state when first composed. Each chip
 * click updates the local state, so the selection redraws, and also writes the value back through
 * AppPrefs. Callers must invoke it within a ColumnScope, because the operator is declared as an
 * extension on that scope.
 */
package com.brironor.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brironor.app.util.AppPrefs

class FolderCardContent(private val context: Context) {
    @Composable
    operator fun ColumnScope.invoke() {
        // remember keeps the loaded value across recompositions, so later reads come from this
        // state rather than from AppPrefs; that is why each onClick sets the state as well as
        // saving.
        var viewMode by remember { mutableStateOf(AppPrefs.viewMode(context)) }
        var sortOpt by remember { mutableStateOf(AppPrefs.sortOption(context)) }
        Text("Standardansicht in Ordnern", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selection is a plain string comparison, so if the stored view mode is neither "grid"
            // nor "list", neither chip shows as selected.
            FilterChip(
                selected = viewMode == "grid",
                onClick = { viewMode = "grid"; AppPrefs.setViewMode(context, "grid") },
                label = { Text("📁 Ordneransicht", fontWeight = FontWeight.SemiBold, maxLines = 1) },
                leadingIcon = { Icon(Icons.Default.CheckCircle, null, Modifier.size(16.dp)) },
                shape = RoundedCornerShape(14.dp),
            )
            FilterChip(
                selected = viewMode == "list",
                onClick = { viewMode = "list"; AppPrefs.setViewMode(context, "list") },
                label = { Text("📄 Direkt neue Notiz", fontWeight = FontWeight.SemiBold, maxLines = 1) },
                leadingIcon = { Icon(Icons.Default.CheckCircle, null, Modifier.size(16.dp)) },
                shape = RoundedCornerShape(14.dp),
            )
        }
        Text("Sortierung", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair maps the stored key to its visible label; only v is compared and saved, so
            // tapping "Name" sets sortOpt to "name" and stores "name".
            listOf("modified" to "Zuletzt", "name" to "Name", "created" to "Erstellt", "type" to "Typ").forEach { (v, l) ->
                FilterChip(
                    selected = sortOpt == v,
                    onClick = { sortOpt = v; AppPrefs.setSortOption(context, v) },
                    label = { Text(l, maxLines = 1) },
                    shape = RoundedCornerShape(14.dp),
                )
            }
        }
    }
}
