/*
 * Save button for the PIN dialog. It checks the entered PIN against its confirmation and reports
 * the first failure through the shared error state. If both checks pass, it stores the PIN and
 * updates the caller's flags.
 */
package com.brironor.app.ui.settings

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brironor.app.util.AppPrefs

@Composable
fun PinSaveButton(
    context: Context,
    pin: MutableState<String>,
    err: MutableState<String?>,
    pin2: MutableState<String>,
    hasPin: MutableState<Boolean>,
    showPinDialog: MutableState<Boolean>
) {
    TextButton({
        // Length is checked before matching, so a 3-digit PIN typed twice gets the length error.
        if (pin.value.length < 4) {
            err.value = "Mindestens 4 Ziffern"
        } else if (pin.value != pin2.value) {
            err.value = "PINs stimmen nicht überein"
        } else {
            // The PIN is stored first, then marked as set and the dialog is closed; err keeps any
            // earlier message.
            AppPrefs.setPin(context, pin.value)
            hasPin.value = true
            showPinDialog.value = false
        }
    }) {
    }
}
