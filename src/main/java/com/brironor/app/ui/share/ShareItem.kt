/*
 * Holds one listed share: its id, title, short link and creation time.
 */
package com.brironor.app.ui.share

data class ShareItem(
    val id: String,
    val title: String,
    val shortUrl: String,
    val createdAt: Long
)
