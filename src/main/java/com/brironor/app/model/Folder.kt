/*
 * Holds one folder's data: optional parent link, color, favorite flag and timestamps.
 */
package com.brironor.app.model

/**
 * Unless given, updatedAt starts equal to createdAt.
 */
data class Folder(
    val id: String,
    var name: String,
    val createdAt: Long,
    var parentId: String?  = null,
    var updatedAt: Long    = createdAt,
    var color: Int         = FolderColor.DEFAULT.argb,
    var isFavorite: Boolean = false,
)
