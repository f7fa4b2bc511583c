/*
 * Adapts NoteMeta to FsEntry; each getter reads meta on access, mapping title to name and folderId
 * to parentId.
 */
package com.brironor.app.model

data class FsFileEntry(val meta: NoteMeta) : FsEntry {
    override val id: String get() = meta.id
    override val name: String get() = meta.title
    override val parentId: String? get() = meta.folderId
    override val createdAt: Long get() = meta.createdAt
    override val updatedAt: Long get() = meta.updatedAt
    override val isFavorite: Boolean get() = meta.isFavorite
}
