/*
 * Button that closes the PIN dialog by setting the shared visibility flag to false, without
 * touching any entered PIN.
 */
package com.brironor.app.ui.settings

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun PinCancelButton(showPinDialog: MutableState<Boolean>) {
    TextButton({ showPinDialog.value = false }) {
    }
}
