/*
 * Holds a note's title together with its document as a JSON string; as a data class it compares by
 * value.
 */
package com.brironor.app.data

data class NoteShareData(
    val title: String,
    val documentJson: String
)
