/*
 * Sorts folders by createdAt in ascending order, using compareValues on both values.
 */
package com.brironor.app.data

import com.brironor.app.model.Folder

class FolderCreatedAtComparator : Comparator<Folder> {
    override fun compare(a: Folder, b: Folder): Int = compareValues(a.createdAt, b.createdAt)
}
