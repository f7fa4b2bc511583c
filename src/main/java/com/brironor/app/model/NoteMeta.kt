/*
 * Holds one note's listing metadata; most fields are mutable for in-place updates, and parentId
 * simply reads folderId.
 */
package com.brironor.app.model

data class NoteMeta(
    val id: String,
    var title: String,
    val createdAt: Long,
    var updatedAt: Long,
    var locked: Boolean = false,
    var hasThumbnail: Boolean = false,
    var folderId: String? = null,
    var type: String = "canvas",
    var collabId: String? = null,
    var isFavorite: Boolean = false,
    var fileSize: Long = 0L,
    var pageCount: Int = 1,
) {
    /** Alias for [folderId]. */
    val parentId: String? get() = folderId
}
