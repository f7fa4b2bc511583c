/*
 * Orders folders by name alphabetically, ignoring case by comparing the lowercased names.
 */
package com.brironor.app.data

import com.brironor.app.model.Folder

import java.util.Comparator

class ListedFolderNameComparator : Comparator<Folder> {
    override fun compare(a: Folder, b: Folder): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
