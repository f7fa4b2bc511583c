/*
 * Captures an EditorViewModel, nine callbacks and the changed and defaults Ints when built, then
 * hands them on unchanged to restartEditorActions each time it is invoked.
 */
package com.brironor.app.ui.editor

import androidx.compose.runtime.Composer

/** Restart lambda: re-invokes its composable with the captured view model and callbacks. */
class EditorActionsRestartLambda(
    val model: EditorViewModel,
    val action1: () -> Unit,
    val action2: () -> Unit,
    val action3: () -> Unit,
    val action4: () -> Unit,
    val action5: () -> Unit,
    val action6: () -> Unit,
    val action7: () -> Unit,
    val action8: () -> Unit,
    val action9: () -> Unit,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        // The argument order must match restartEditorActions: the ten captured values, then
        // changed and defaults, then the caller's composer and force.
        restartEditorActions(
            model, action1, action2, action3, action4, action5, action6, action7, action8, action9,
            changed, defaults, composer, force
        )
    }
}
