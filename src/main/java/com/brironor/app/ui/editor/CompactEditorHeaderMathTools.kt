/*
 * Builds the math group of the compact editor header: a top-aligned row with a formula button and
 * a graph button, each tied to its own Tool value. Taps run callbacks the caller supplies. Long
 * presses go through openOptions with the optionsTool state that both buttons share.
 */
package com.brironor.app.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.brironor.app.model.Tool

/**
 * optionsTool is a caller-owned MutableState holding a nullable Tool. This function never reads it
 * and only passes it to openOptions from each long press. The model goes both to the buttons and
 * to openOptions.
 */
@Composable
fun LazyItemScope.CompactEditorHeaderMathTools(
    model: EditorViewModel,
    onFormula: () -> Unit,
    onGraph: () -> Unit,
    optionsTool: MutableState<Tool?>
) {
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        // A tap runs the caller's onFormula callback. A long press instead hands optionsTool and
        // Tool.FORMULA to openOptions. The Graph button repeats this with
        // Tool.GRAPH.
        RibbonToolButton(
            icon = Icons.Filled.Calculate,
            label = "Formel",
            tool = Tool.FORMULA,
            model = model,
            onClick = onFormula,
            onLongClick = { openOptions(model, optionsTool, Tool.FORMULA) }
        )
        RibbonToolButton(
            icon = Icons.Filled.ShowChart,
            label = "Graph",
            tool = Tool.GRAPH,
            model = model,
            onClick = onGraph,
            onLongClick = { openOptions(model, optionsTool, Tool.GRAPH) }
        )
    }
}
