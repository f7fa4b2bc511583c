/*
 * A notebook as an ordered, mutable page list, starting with one default page.
 */
package com.brironor.app.model

/** Multi-Page-Notizbuch */
data class NotebookDocument(
    var pages: MutableList<NotebookPage> = mutableListOf(NotebookPage()),
    var pageSize: PageSizeFormat = PageSizeFormat.A4
) {
    /**
     * Recomputed from pages on every read, so it never goes stale.
     */
    val pageCount: Int get() = pages.size
}
