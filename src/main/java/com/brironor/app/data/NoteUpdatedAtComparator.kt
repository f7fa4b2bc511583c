/*
 * Sorts note metadata by updatedAt in ascending order, using compareValues on both values.
 */
package com.brironor.app.data

import com.brironor.app.model.NoteMeta

class NoteUpdatedAtComparator : Comparator<NoteMeta> {
    override fun compare(a: NoteMeta, b: NoteMeta): Int = compareValues(a.updatedAt, b.updatedAt)
}
