/*
 * Common read-only view over folders and files in the hierarchy.
 */
package com.brironor.app.model

interface FsEntry {
    val id: String
    val name: String
    val parentId: String?
    val createdAt: Long
    val updatedAt: Long
    val isFavorite: Boolean
}
