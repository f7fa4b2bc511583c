/*
 * Sorts note metadata by type, using the natural ordering of that type through compareValues.
 */
package com.brironor.app.data

import com.brironor.app.model.NoteMeta

class NoteTypeComparator : Comparator<NoteMeta> {
    override fun compare(a: NoteMeta, b: NoteMeta): Int = compareValues(a.type, b.type)
}
