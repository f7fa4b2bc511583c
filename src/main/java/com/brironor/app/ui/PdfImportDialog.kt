/*
 * Shows a confirmation dialog that imports the PDF named by the request's URI string as a notebook
 * through the app repository. Whenever the URI changes, an effect resolves a display name on the
 * IO dispatcher; that name appears in the prompt and is passed to the repository. Confirming sets
 * a loading flag and launches the import on the composition's coroutine scope. A returned
 * notebook's id goes to onDone, while a null result or exception shows an error message and brings
 * the buttons back.
 */
package com.brironor.app.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brironor.app.NotesApp
import com.brironor.app.data.ImportManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PdfImportDialog(request: ImportManager.ImportRequest, onDone: (String) -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // While true, both buttons are hidden and outside dismissal is ignored, so a running import
    // cannot be started a second time.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var fileName by remember { mutableStateOf("PDF-Dokument") }

    // Until this finishes, the placeholder name is shown, and confirming early imports under that
    // placeholder.
    LaunchedEffect(request.uri) {
        fileName = withContext(Dispatchers.IO) { resolveDisplayName(context, request.uri) }
    }

    AlertDialog(
        onDismissRequest = { if (!loading) onCancel() },
        title = { Text("PDF als Dokument öffnen?") },
        text = {
            if (loading) {
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (error != null) {
                Text("Import fehlgeschlagen: $error")
            } else {
                Text("„$fileName“ als Dokument in BriroNor öffnen? Alle Seiten werden importiert – Hoch- und Querformat bleiben dabei erhalten.")
            }
        },
        confirmButton = {
            if (!loading) TextButton(onClick = {
                loading = true
                scope.launch {
                    try {
                        val nb = NotesApp.repo.createPdfNotebook(fileName, null, Uri.parse(request.uri))
                        // Only the failure paths reset loading so the user can retry; on success
                        // loading is left true and the spinner stays.
                        if (nb != null) onDone(nb.id) else { error = "PDF konnte nicht gelesen werden"; loading = false }
                    } catch (e: Exception) { error = e.message ?: "Unbekannter Fehler"; loading = false }
                }
            }) { Text("Ja, öffnen") }
        },
        dismissButton = { if (!loading) TextButton(onClick = onCancel) { Text("Abbrechen") } }
    )
}

// Display name from the content resolver, falling back to the last path segment; ".pdf" is stripped.
private fun resolveDisplayName(context: Context, uriString: String): String = runCatching {
    val uri = Uri.parse(uriString)
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // A missing display-name column or an empty cursor gives null, which falls through to the
        // URI's last path segment; for example "scan.pdf" becomes "scan". The suffix match is
        // case-sensitive, so "SCAN.PDF" is kept whole. Any exception from parsing or querying ends
        // at the placeholder name.
        if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
    } ?: uri.lastPathSegment
}.getOrNull()?.removeSuffix(".pdf")?.takeIf { it.isNotBlank() } ?: "PDF-Dokument"
