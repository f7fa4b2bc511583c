/*
 * Takes a typed link, asks the server for a short link to it, then fetches and shows the server's
 * QR image of that short link. One click runs both requests in order in a coroutine. A failure at
 * any step leaves no QR and shows one error text. The busy flag disables the button while the
 * requests run.
 */
package com.brironor.app.ui.qr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.brironor.app.data.ServerClient
import com.brironor.app.ui.ScreenTitleRow
import kotlinx.coroutines.launch

/** A link typed in → a short link made by the server → the server's QR code of it. */
@Composable
fun QRGeneratorScreen(onBack: () -> Unit) {
    // The scope is tied to this composable, so leaving the screen cancels a request that is still
    // running.
    val scope = rememberCoroutineScope()
    var url by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Editing the text field clears this error.
    var error by remember { mutableStateOf<String?>(null) }
    var shortUrl by remember { mutableStateOf<String?>(null) }
    var qr by remember { mutableStateOf<Bitmap?>(null) }

    Column(Modifier.fillMaxSize()) {
        ScreenTitleRow("QR-Code", onBack)
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            OutlinedTextField(
                value = url,
                onValueChange = { url = it; error = null },
                label = { Text("Link") }, singleLine = true,
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth(),
            )
            // The link is trimmed first. A blank input only sets the error and makes no request.
            Button(enabled = !busy, onClick = {
                val link = url.trim()
                if (link.isEmpty()) { error = "Bitte einen Link eingeben"; return@Button }
                busy = true
                scope.launch {
                    // runCatching turns any thrown failure into null, which skips every later
                    // step.
                    val short = runCatching { ServerClient().createGenericShortURL(link) }.getOrNull()
                    // A blank shortId becomes null, so the QR request is never made with an empty
                    // id.
                    val bytes = short?.optString("shortId")?.ifBlank { null }
                        ?.let { runCatching { ServerClient().getShortURLQR(it) }.getOrNull() }
                    // decodeByteArray returns null for bytes it cannot decode as an image, so that
                    // case is also treated as a failure.
                    qr = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    // qr has already been set for this run, so the short link is kept only when a
                    // QR image exists. Otherwise the short link from an earlier run is cleared.
                    shortUrl = short?.optString("shortUrl")?.takeIf { qr != null }
                    if (qr == null) error = "QR-Code konnte nicht erstellt werden"
                    // The flag is reset last, after every outcome, so the button is enabled again.
                    busy = false
                }
            }) { Text(if (busy) "Wird erstellt…" else "QR-Code erstellen") }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // The QR is drawn at a fixed 240dp, whatever size the decoded bitmap has.
            qr?.let { Image(it.asImageBitmap(), contentDescription = "QR-Code", modifier = Modifier.size(240.dp)) }
            shortUrl?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }
    }
}
