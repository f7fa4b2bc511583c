package com.brironor.app.ui.share

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brironor.app.data.ServerClient
import com.brironor.app.util.AppPrefs

// Deletes the share on the server (failures ignored), then drops it locally and reloads the list.
suspend fun deleteShare(
    ctx: Context,
    id: String,
    deleting: MutableState<String?>,
    shares: MutableState<List<ShareItem>>,
    refresh: (Context, MutableState<List<ShareItem>>) -> Unit
) {
    // Server errors are swallowed so the local entry is always removed, even if the share stays
    // online.
    try { ServerClient().deleteNote(id) } catch (_: Throwable) {}
    AppPrefs.removeShare(ctx, id)
    // Cleared before reloading so the list no longer reports this id as deleting.
    deleting.value = null
    refresh(ctx, shares)
}
