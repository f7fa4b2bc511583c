/*
 * Stores a text, a modifier, a Long value and two Int flags, and passes them with the caller's
 * composer and force to restartText.
 */
package com.brironor.app.ui.editor

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Restart lambda: re-invokes its composable with the captured arguments. */
class TextRestartLambda(
    val text: String,
    val modifier: Modifier,
    val value: Long,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        // The captured fields go first, and the composer and force go last.
        restartText(text, modifier, value, changed, defaults, composer, force)
    }
}
