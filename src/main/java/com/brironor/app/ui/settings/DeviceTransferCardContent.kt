/*
 * Shows a short explanatory text and a row of two outlined buttons, one to send and one to receive
 * app data, inside the caller's Column. Each button sets its own remembered flag. While a flag is
 * true, the matching transfer dialog is composed below the row. Because the flags use remember
 * rather than rememberSaveable, an open dialog is closed again if this content is recreated, for
 * example on a configuration change.
 */
package com.brironor.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

// Card content offering to send or receive all app data to/from another device.
internal val DeviceTransferCardContent: @Composable ColumnScope.() -> Unit = {
            var showSend by remember { mutableStateOf(false) }
            var showReceive by remember { mutableStateOf(false) }
            Text(
                "Alle Notizen, Ordner, Einstellungen und KI-Chats verschlüsselt auf ein neues Gerät übertragen.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Setting showSend triggers recomposition, which composes TransferSendDialog. Only
                // that dialog's onDismiss sets the flag back to false, so the dialog stays until
                // it reports dismissal.
                OutlinedButton(
                    onClick = { showSend = true },
                    shape = RoundedCornerShape(14.dp),
                ) { Text("Auf anderes Gerät senden") }
                // Receiving follows the same pattern with its own flag. The two flags are
                // independent, and opening one dialog does not clear the other.
                OutlinedButton(
                    onClick = { showReceive = true },
                    shape = RoundedCornerShape(14.dp),
                ) { Text("Von anderem Gerät empfangen") }
            }
            if (showSend) TransferSendDialog(onDismiss = { showSend = false })
            if (showReceive) TransferReceiveDialog(onDismiss = { showReceive = false })
}
