/*
 * Sorts folders by name ignoring case, since both names are lowercased first; "apple" sorts before
 * "Banana".
 */
package com.brironor.app.data

import com.brironor.app.model.Folder

class FolderNameComparator : Comparator<Folder> {
    override fun compare(a: Folder, b: Folder): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
