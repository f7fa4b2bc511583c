/*
 * Adapts a Folder to FsEntry; every property forwards to the same-named Folder field and is read
 * on each access.
 */
package com.brironor.app.model

data class FsFolderEntry(val folder: Folder) : FsEntry {
    override val id: String get() = folder.id
    override val name: String get() = folder.name
    override val parentId: String? get() = folder.parentId
    override val createdAt: Long get() = folder.createdAt
    override val updatedAt: Long get() = folder.updatedAt
    override val isFavorite: Boolean get() = folder.isFavorite
}
