package com.brironor.app.ui.share

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brironor.app.data.ServerClient
import com.brironor.app.util.AppPrefs
import kotlinx.coroutines.CancellationException

// Deletes the share on the server, then drops it locally and reloads the list.
suspend fun deleteShare(
    ctx: Context,
    id: String,
    deleting: MutableState<String?>,
    shares: MutableState<List<ShareItem>>,
    refresh: (Context, MutableState<List<ShareItem>>) -> Unit
) {
    // When the server deletion fails, the local entry stays, so the share can be deleted again.
    try { ServerClient().deleteNote(id) } catch (e: Exception) {
        if (e is CancellationException) throw e
        deleting.value = null
        return
    }
    AppPrefs.removeShare(ctx, id)
    // Cleared before reloading so the list no longer reports this id as deleting.
    deleting.value = null
    refresh(ctx, shares)
}
