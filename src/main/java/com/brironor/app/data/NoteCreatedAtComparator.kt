/*
 * Sorts note metadata by createdAt in ascending order, using compareValues on both values.
 */
package com.brironor.app.data

import com.brironor.app.model.NoteMeta

class NoteCreatedAtComparator : Comparator<NoteMeta> {
    override fun compare(a: NoteMeta, b: NoteMeta): Int = compareValues(a.createdAt, b.createdAt)
}
