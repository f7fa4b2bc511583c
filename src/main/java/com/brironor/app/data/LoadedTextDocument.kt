/*
 * Pairs a text document with its note metadata as one value.
 */
package com.brironor.app.data

import com.brironor.app.model.NoteMeta
import com.brironor.app.model.TextDocument

data class LoadedTextDocument(val meta: NoteMeta, val doc: TextDocument)
