package com.brironor.app.ui.shortener

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brironor.app.data.ServerClient
import com.brironor.app.ui.ScreenTitleRow
import kotlinx.coroutines.launch

/** A link typed in → the server's short link, which can be copied or deleted again. */
@Composable
fun ShortenerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var url by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var shortId by remember { mutableStateOf<String?>(null) }
    var shortUrl by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        ScreenTitleRow("Link kürzen", onBack)
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(
                value = url,
                onValueChange = { url = it; message = null },
                label = { Text("Langer Link") }, singleLine = true,
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth(),
            )
            Button(enabled = !busy, onClick = {
                val link = url.trim()
                if (link.isEmpty()) { message = "Bitte einen Link eingeben"; return@Button }
                busy = true
                scope.launch {
                    val r = runCatching { ServerClient().createGenericShortURL(link) }.getOrNull()
                    shortId = r?.optString("shortId")?.ifBlank { null }
                    shortUrl = r?.optString("shortUrl")?.ifBlank { null }
                    message = if (shortUrl == null) "Kürzen fehlgeschlagen" else null
                    busy = false
                }
            }) { Text(if (busy) "Wird gekürzt…" else "Kürzen") }
            message?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
            shortUrl?.let { link ->
                Text(link, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("BriroNor Link", link))
                        message = "Kopiert"
                    }) { Text("Kopieren") }
                    OutlinedButton(enabled = !busy, onClick = {
                        val id = shortId ?: return@OutlinedButton
                        busy = true
                        scope.launch {
                            message = try {
                                ServerClient().deleteShortURL(id)
                                shortId = null
                                shortUrl = null
                                "Link gelöscht"
                            } catch (e: Exception) {
                                e.message ?: "Löschen fehlgeschlagen"
                            }
                            busy = false
                        }
                    }) { Text("Löschen") }
                }
            }
        }
    }
}
