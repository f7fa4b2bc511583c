/*
 * Lays out five buttons in one row: pen, highlighter, eraser, selection and hand. For each tool it
 * builds a lambda that calls selectTool. For every tool except hand it also builds one that calls
 * openOptions. Each lambda passes the same view model and the shared optionsTool state along with
 * its own Tool. RibbonToolButton gets the icon, the label, the tool, the model and these
 * callbacks.
 */
package com.brironor.app.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Highlight
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.brironor.app.model.Tool

/** Row of tool buttons; a tap selects the tool, the second callback opens its options. */
@Composable
internal fun LazyItemScope.CompactEditorHeaderDrawingTools(model: EditorViewModel, optionsTool: MutableState<Tool?>) {
    // spacedBy puts the 2 dp gap only between buttons, not at the row's outer edges.
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        // Because remember is keyed on model, the same lambda instance is kept across
        // recompositions until model changes, so RibbonToolButton gets stable callbacks.
        val selectPen: () -> Unit = remember(model) { { selectTool(model, optionsTool, Tool.PEN) } }
        val penOptions: () -> Unit = remember(model) { { openOptions(model, optionsTool, Tool.PEN) } }
        // The Tool passed here and the one captured in the two lambdas above must be the same, or
        // the button and its actions would refer to different tools.
        RibbonToolButton(Icons.Filled.Edit, "Stift", Tool.PEN, model, selectPen, penOptions)

        val selectHighlighter: () -> Unit = remember(model) { { selectTool(model, optionsTool, Tool.HIGHLIGHTER) } }
        val highlighterOptions: () -> Unit = remember(model) { { openOptions(model, optionsTool, Tool.HIGHLIGHTER) } }
        RibbonToolButton(Icons.Filled.Highlight, "Marker", Tool.HIGHLIGHTER, model, selectHighlighter, highlighterOptions)

        val selectEraser: () -> Unit = remember(model) { { selectTool(model, optionsTool, Tool.ERASER) } }
        val eraserOptions: () -> Unit = remember(model) { { openOptions(model, optionsTool, Tool.ERASER) } }
        RibbonToolButton(Icons.AutoMirrored.Filled.Backspace, "Radierer", Tool.ERASER, model, selectEraser, eraserOptions)

        val selectSelection: () -> Unit = remember(model) { { selectTool(model, optionsTool, Tool.SELECT) } }
        val selectionOptions: () -> Unit = remember(model) { { openOptions(model, optionsTool, Tool.SELECT) } }
        RibbonToolButton(Icons.Filled.NearMe, "Auswahl", Tool.SELECT, model, selectSelection, selectionOptions)

        // The hand tool has no options callback
        val selectHand: () -> Unit = remember(model) { { selectTool(model, optionsTool, Tool.HAND) } }
        // Only one lambda is passed here, so RibbonToolButton's options parameter must have a
        // default value.
        RibbonToolButton(Icons.Filled.PanTool, "Hand", Tool.HAND, model, selectHand)
    }
}
