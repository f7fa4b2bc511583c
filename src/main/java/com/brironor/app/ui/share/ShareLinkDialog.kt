/*
 * Shows a dialog for sharing a note link in three ways: copying it to the clipboard, passing it to
 * the system share sheet, or having the server email the note to an address typed into the field.
 * Four remembered state values drive the UI: the copy flag, the email field, a sending flag and a
 * send result. Pressing send sets the flag and launches a coroutine that calls ServerClient. The
 * coroutine stores "ok" or an error message as the result, then clears the flag, and the
 * supporting text, error styling and button labels are all read from that result.
 */
package com.brironor.app.ui.share

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Patterns
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.brironor.app.data.ServerClient
import kotlinx.coroutines.launch

/**
 * When noteId is null the email route stays disabled, while copying and sharing still work from
 * link alone.
 */
@Composable
fun ShareLinkDialog(link: String, noteId: String?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var copied by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf(TextFieldValue("")) }
    var sending by remember { mutableStateOf(false) }
    // Null before any attempt or after the user edits the field, the literal "ok" after success,
    // and otherwise the error text; any other non-null value is styled as an error.
    var sendResult by remember { mutableStateOf<String?>(null) }

    // While sending is true, outside taps and back presses do not reach onDismiss, so the dialog
    // stays until the coroutine writes its result.
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        title = { Text("Notiz teilen") },
        text = {
            Column {
                Text("Mit diesem Link kann jeder die Notiz ansehen und herunterladen (PNG/PDF/Word) und in die App importieren:")
                Spacer(Modifier.height(8.dp))
                Text(link, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it; sendResult = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Per E-Mail senden") },
                    placeholder = { Text("empfaenger@beispiel.example") },
                    leadingIcon = { Icon(Icons.Default.Email, null) },
                    supportingText = {
                        when {
                            sendResult == "ok" -> Text("E-Mail wurde gesendet.", color = MaterialTheme.colorScheme.primary)
                            sendResult != null -> Text(sendResult!!, color = MaterialTheme.colorScheme.error)
                            else -> Text("Wird ueber den BriroNor-Server versendet.")
                        }
                    },
                    isError = sendResult != null && sendResult != "ok",
                    singleLine = true
                )
            }
        },
        confirmButton = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (sending) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                TextButton(
                    onClick = {
                        if (!sending && noteId != null && isValidEmail(email.text.trim())) {
                            sending = true
                            sendResult = null
                            scope.launch {
                                try {
                                    // Runs on the composition's coroutine scope, so leaving the
                                    // composition cancels it.
                                    ServerClient().sendNoteByEmail(noteId, email.text.trim())
                                    sendResult = "ok"
                                    // Setting the field here does not trigger onValueChange, so
                                    // the result stays "ok" while the empty field keeps the button
                                    // disabled until a new address is typed.
                                    email = TextFieldValue("")
                                } catch (e: Exception) {
                                    // Any exception shows its message as supporting text, and one
                                    // with no message falls back to a fixed text.
                                    sendResult = e.message ?: "Unbekannter Fehler"
                                }
                                // Reached after success or failure, re-enabling the button and
                                // dismissal.
                                sending = false
                            }
                        }
                    },
                    enabled = !sending && noteId != null && isValidEmail(email.text.trim())
                ) { Text(if (sendResult == "ok") "Nochmal senden" else "Senden") }
            }
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                // copied is never reset, so the label keeps reading "Kopiert" while the dialog
                // stays composed.
                TextButton(onClick = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("BriroNor Link", link))
                    copied = true
                }) { Text(if (copied) "Kopiert" else "Link kopieren") }
                TextButton(onClick = {
                    val share = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, link)
                    }
                    context.startActivity(Intent.createChooser(share, "Notiz teilen"))
                }) { Text("Teilen") }
            }
        }
    )
}

/**
 * Requires the whole string to match the platform's address pattern.
 */
private fun isValidEmail(s: String) = Patterns.EMAIL_ADDRESS.matcher(s).matches()
