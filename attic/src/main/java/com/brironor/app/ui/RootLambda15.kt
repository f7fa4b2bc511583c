/*
 * Private composable that passes every update-dialog argument, unchanged and in the same order, to
 * rootContent and adds no logic of its own.
 */
package com.brironor.app.ui

import androidx.compose.runtime.Composable
import com.brironor.app.data.VersionInfo

@Composable
private fun UpdateAvailableDialog(
    info: VersionInfo,
    isUpdating: Boolean,
    progress: Int?,
    errorText: String?,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    isBusy: Boolean
) = rootContent(info, isUpdating, progress, errorText, onDismiss, onConfirm, isBusy)
