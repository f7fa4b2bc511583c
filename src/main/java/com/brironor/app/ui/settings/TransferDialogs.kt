package com.brironor.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.brironor.app.util.TransferManager
import kotlinx.coroutines.launch

/** Password → all data encrypted and uploaded → the code to type on the other device. */
@Composable
fun TransferSendDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Auf anderes Gerät senden") },
        text = {
            Column {
                if (code == null) {
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it; error = null },
                        label = { Text("Passwort") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        shape = RoundedCornerShape(14.dp),
                    )
                } else {
                    Text("Code für das neue Gerät:")
                    Spacer(Modifier.height(6.dp))
                    Text(code!!, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(6.dp))
                    Text("Dort Code und Passwort eingeben.", style = MaterialTheme.typography.bodySmall)
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            if (code == null) {
                TextButton(enabled = !busy && password.isNotBlank(), onClick = {
                    busy = true
                    scope.launch {
                        code = runCatching { TransferManager.createCode(context, password) }.getOrNull()
                        if (code == null) error = "Übertragung fehlgeschlagen"
                        busy = false
                    }
                }) { Text(if (busy) "Wird gesendet…" else "Code erstellen") }
            }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text("Schließen") } }
    )
}

/** Code and password → the data downloaded, decrypted and restored. */
@Composable
fun TransferReceiveDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Boolean?>(null) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Von anderem Gerät empfangen") },
        text = {
            Column {
                if (result == true) {
                    Text("Übertragung abgeschlossen. Alle Daten wurden wiederhergestellt.")
                } else {
                    OutlinedTextField(
                        value = code, onValueChange = { code = it; result = null },
                        label = { Text("Code") }, singleLine = true, shape = RoundedCornerShape(14.dp),
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = password, onValueChange = { password = it; result = null },
                        label = { Text("Passwort") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        shape = RoundedCornerShape(14.dp),
                    )
                    if (result == false) {
                        Text("Code oder Passwort falsch", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = {
            if (result != true) {
                TextButton(enabled = !busy && code.isNotBlank() && password.isNotBlank(), onClick = {
                    busy = true
                    scope.launch {
                        result = runCatching { TransferManager.restore(context, code, password) }.getOrDefault(false)
                        busy = false
                    }
                }) { Text(if (busy) "Wird geladen…" else "Empfangen") }
            }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text("Schließen") } }
    )
}
