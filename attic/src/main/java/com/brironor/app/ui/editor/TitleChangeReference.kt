/*
 * Binds an EditorViewModel receiver, so that invoking this with a String calls that model's
 * onTitleChange.
 */
package com.brironor.app.ui.editor

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TitleChangeReference(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    EditorViewModel::class.java,
    "onTitleChange",
    "onTitleChange(Ljava/lang/String;)V",
    0
), Function1<String, Unit> {
    /**
     * The receiver must be an EditorViewModel, or the cast throws ClassCastException.
     */
    override fun invoke(title: String) {
        (receiver as EditorViewModel).onTitleChange(title)
    }
}
