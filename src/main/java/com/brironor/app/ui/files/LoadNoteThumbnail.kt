/*
 * Suspends while fetching the note's thumbnail from the app-wide repository by id, then publishes
 * it through the given Compose state.
 */
package com.brironor.app.ui.files

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.brironor.app.NotesApp
import com.brironor.app.model.NoteMeta

internal suspend fun loadNoteThumbnail(
    meta: NoteMeta,
    thumbState: MutableState<Bitmap?>
) {
    thumbState.value = NotesApp.repo.getThumbnail(meta.id, false)
}
