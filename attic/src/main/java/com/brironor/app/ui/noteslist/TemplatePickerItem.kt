/*
 * Draws one lazy-grid cell as a rounded, full-width card for the template at an index, and passes
 * that template's id to onPick when tapped.
 */
package com.brironor.app.ui.noteslist

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brironor.app.model.NoteTemplate
import com.brironor.app.model.NoteTemplates

private class TemplatePickerItem(
    private val onPick: (String) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(idx: Int) {
        // idx should be a position in NoteTemplates.all, so the grid's item count should match it.
        val t: NoteTemplate = NoteTemplates.all[idx]
        // Keying remember on onPick and t keeps one click lambda across recompositions until
        // either changes.
        Surface(
            onClick = remember(onPick, t) { { onPick(t.id) } },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            TemplateSurfaceContent(t)
        }
    }
}
