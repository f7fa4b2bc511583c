/*
 * Renders four insert-tool buttons, for shapes, text, icons and tables, as one lazy-list item. The
 * class keeps the editor view model and a MutableState passed in by whoever builds it. It hands
 * both to every selectTool and openOptions call, so the options tool is shared with the builder.
 */
package com.brironor.app.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatAlignLeft
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.brironor.app.model.Tool

/**
 * Row of tool buttons in the compact editor header. Each button selects its tool
 * on tap and opens the tool's options through its second callback.
 */
internal class CompactEditorHeaderInsertTools(
    private val vm: EditorViewModel,
    private val optionsTool: MutableState<Tool?>
) {
    /**
     * Written as an operator extension on LazyItemScope, so callers must invoke an instance inside
     * a lazy list item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The buttons sit 2 dp apart and are top-aligned, so buttons of different heights line up
        // at their top edges.
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
            // Each button's Tool argument should match the tool in both of its lambdas.
            RibbonToolButton(Icons.Filled.Gesture, "Formen", Tool.SHAPE, vm, { selectTool(vm, optionsTool, Tool.SHAPE) }, { openOptions(vm, optionsTool, Tool.SHAPE) })
            RibbonToolButton(Icons.AutoMirrored.Filled.FormatAlignLeft, "Text", Tool.TEXT, vm, { selectTool(vm, optionsTool, Tool.TEXT) }, { openOptions(vm, optionsTool, Tool.TEXT) })
            RibbonToolButton(Icons.Filled.EmojiEmotions, "Icons", Tool.ICON, vm, { selectTool(vm, optionsTool, Tool.ICON) }, { openOptions(vm, optionsTool, Tool.ICON) })
            RibbonToolButton(Icons.Filled.GridOn, "Tabelle", Tool.TABLE, vm, { selectTool(vm, optionsTool, Tool.TABLE) }, { openOptions(vm, optionsTool, Tool.TABLE) })
        }
    }
}
