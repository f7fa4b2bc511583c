/*
 * Sorts note metadata by title ignoring case, since both titles are lowercased first; "apple"
 * precedes "Banana".
 */
package com.brironor.app.data

import com.brironor.app.model.NoteMeta

class NoteTitleComparator : Comparator<NoteMeta> {
    override fun compare(a: NoteMeta, b: NoteMeta): Int = compareValues(a.title.lowercase(), b.title.lowercase())
}
