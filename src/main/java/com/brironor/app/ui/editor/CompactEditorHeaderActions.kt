/*
 * Builds the row of four history and export buttons for the compact editor header, spaced 2 dp
 * apart and aligned to the top. Undo and redo call straight into the EditorViewModel. Share and
 * background only forward to callbacks the caller supplies. The LazyItemScope receiver means it
 * can only be called inside a lazy list item.
 */
package com.brironor.app.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.CompactEditorHeaderActions(
    model: EditorViewModel,
    onShare: () -> Unit,
    onBackground: () -> Unit
) {
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        // The third argument is model.canUndo here and model.canRedo below. Share and Background
        // pass the constant true, so only the history pair changes with model state.
        RibbonActionButton(Icons.AutoMirrored.Filled.Undo, "Rückgängig", model.canUndo, { model.undo() })
        RibbonActionButton(Icons.AutoMirrored.Filled.Redo, "Wiederholen", model.canRedo, { model.redo() })
        RibbonActionButton(Icons.Filled.Share, "Teilen", true, onShare)
        RibbonActionButton(Icons.Filled.Image, "Hintergrund", true, onBackground)
    }
}
