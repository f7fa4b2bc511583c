/*
 * Suspends while the update downloads and installs, writing percent progress into shared Compose
 * state. It then clears the busy and progress states and maps the outcome. Success closes the
 * dialog and drops the pending version. A missing permission or a failed download leaves the
 * dialog open and sets a German error text.
 */
package com.brironor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brironor.app.data.VersionInfo
import com.brironor.app.util.UpdateHelper
import com.brironor.app.util.UpdateOutcome

internal suspend fun installUpdate(
    context: Context,
    upd: VersionInfo,
    downloadProgress: MutableState<Int?>,
    updating: MutableState<Boolean>,
    showUpdateDialog: MutableState<Boolean>,
    updateVersion: MutableState<VersionInfo?>,
    updateError: MutableState<String?>
) {
    val outcome = UpdateHelper.downloadAndInstall(context, upd) { pct ->
        downloadProgress.value = pct
    }
    // This reset runs before the branch, so it happens for every outcome.
    updating.value = false
    downloadProgress.value = null
    when (outcome) {
        UpdateOutcome.INSTALLED -> {
            showUpdateDialog.value = false
            updateVersion.value = null
        }
        UpdateOutcome.PERMISSION_REQUIRED ->
            updateError.value = "Bitte erlaube „Unbekannte Quellen“ für BriroNor und versuche es danach erneut."
        UpdateOutcome.FAILED ->
            updateError.value = "Download fehlgeschlagen. Prüfe deine Verbindung."
    }
}
