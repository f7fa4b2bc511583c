/*
 * Orders note metadata newest first by comparing updatedAt with the arguments swapped.
 */
package com.brironor.app.data

import com.brironor.app.model.NoteMeta

import java.util.Comparator

class FavoriteNotesUpdatedComparator : Comparator<NoteMeta> {
    override fun compare(a: NoteMeta, b: NoteMeta): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
