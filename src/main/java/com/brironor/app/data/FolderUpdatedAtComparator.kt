/*
 * Orders folders by updatedAt ascending, so the oldest comes first in sorted lists.
 */
package com.brironor.app.data

import com.brironor.app.model.Folder

import java.util.Comparator

class FolderUpdatedAtComparator : Comparator<Folder> {
    override fun compare(a: Folder, b: Folder): Int =
        compareValues(a.updatedAt, b.updatedAt)
}
