/*
 * Shows a confirmation dialog that imports a shared note when the user confirms and reports the
 * new note's id through onDone. Pressing confirm sets loading, which hides both buttons, blocks
 * dismissal and shows a spinner while a coroutine resolves the id, fetches the shared data and
 * stores it as a local note. On failure the dialog returns to its buttons and shows the error
 * message instead of the prompt.
 */
package com.brironor.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.unit.dp

import com.brironor.app.NotesApp
import com.brironor.app.data.ImportManager
import com.brironor.app.data.ServerClient

import kotlinx.coroutines.launch

@Composable
fun ImportDialog(
    request: ImportManager.ImportRequest,
    onDone: (String) -> Unit,
    onCancel: () -> Unit
) {
    // Stays true after success, so the buttons stay hidden until the caller closes the dialog.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The lambda reads loading when it runs, so taps outside or back presses are ignored while an
    // import is running.
    val dismissDialog = remember(onCancel) {
        { if (!loading) onCancel() }
    }

    AlertDialog(
        onDismissRequest = dismissDialog,
        confirmButton = {
            if (!loading) {
                TextButton(onClick = {
                    loading = true
                    scope.launch {
                        // Any exception from the network or the repository lands in the catch
                        // below, so a failure never leaves the spinner running.
                        try {
                            var docId = request.id
                            // Short ids are resolved to the full id; an empty answer keeps the short id
                            if (ImportManager.isShortId(docId)) {
                                val resolved = ServerClient().resolveShortId(docId)
                                if (!resolved.isNullOrBlank()) {
                                    docId = resolved
                                }
                            }
                            // Uses the resolved id when there is one; the same id is passed on to
                            // the repository with the fetched title and JSON.
                            val shareData = ServerClient().fetchNoteData(docId)
                            val note = NotesApp.repo.createNoteFromJson(shareData.title, shareData.documentJson, docId)
                            onDone(note.id)
                        } catch (e: Exception) {
                            // Falls back to a fixed text when the exception has no message;
                            // resetting loading shows the buttons again so the user can retry.
                            error = e.message ?: "Unbekannter Fehler"
                            loading = false
                        }
                    }
                }) {
                    Text("Importieren")
                }
            }
        },
        dismissButton = {
            if (!loading) {
                TextButton(onClick = onCancel) {
                    Text("Abbrechen")
                }
            }
        },
        title = { Text("Notiz importieren") },
        text = {
            if (loading) {
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (error != null) {
                Text("Import fehlgeschlagen: ${error}")
            } else {
                Text("Möchtest du diese Notiz in deine Notizen übernehmen? Sie wird danach wie jede andere Notiz gespeichert und kann bearbeitet werden.")
            }
        }
    )
}
