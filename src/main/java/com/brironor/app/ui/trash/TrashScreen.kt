/*
 * Lists the trashed notes held by TrashViewModel, one row each with a thumbnail, the title and the
 * last-change date. The screen only reads the view model's loading, notes and pendingDelete state.
 * Restoring goes straight to the view model. Deleting first marks a pending note, which opens a
 * confirmation dialog whose buttons call confirmDelete or dismissDelete. Each row loads its own
 * thumbnail from the repository, independently of the list.
 */
package com.brironor.app.ui.trash

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brironor.app.NotesApp
import com.brironor.app.model.NoteMeta
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Trashed notes with their thumbnails; each can be restored or, after a confirm dialog, deleted for good. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrashScreen(onBack: () -> Unit, vm: TrashViewModel = viewModel()) {
    // Reloads each time the screen is shown, so notes trashed elsewhere appear.
    LaunchedEffect(Unit) { vm.refresh() }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text("Papierkorb", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") }
                },
            )
        },
    ) { padding ->
        when {
            // The spinner shows only while a load runs and nothing is listed yet. During a refresh
            // with notes present, the else branch keeps the old list on screen.
            vm.loading && vm.notes.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // The first branch catches loading with an empty list, so this branch means empty and
            // not loading. The message therefore appears only after a finished load found no
            // notes.
            vm.notes.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Der Papierkorb ist leer.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying rows by note id keeps each row's remembered thumbnail with its own note
                // when a restore or delete removes another row above it.
                items(vm.notes, key = { it.id }) { note ->
                    TrashRow(note, onRestore = { vm.restore(note) }, onDelete = { vm.requestDelete(note) })
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and depends only on pendingDelete. It stays open for as
    // long as the view model holds a note there and closes once it is null again.
    vm.pendingDelete?.let { note ->
        AlertDialog(
            onDismissRequest = vm::dismissDelete,
            title = { Text("Endgültig löschen?") },
            text = { Text("„${note.title}“ wird unwiderruflich gelöscht.") },
            confirmButton = { TextButton(onClick = vm::confirmDelete) { Text("Löschen") } },
            dismissButton = { TextButton(onClick = vm::dismissDelete) { Text("Abbrechen") } },
        )
    }
}

/**
 * One trashed note: a thumbnail box, then the title and date, then the restore and
 * permanent-delete buttons. The callbacks only pass the clicks up to the caller.
 */
@Composable
private fun TrashRow(note: NoteMeta, onRestore: () -> Unit, onDelete: () -> Unit) {
    // The thumbnail is read from the trash folder, where the note now lives.
    var thumb by remember(note.id) { mutableStateOf<Bitmap?>(null) }
    // remember(note.id) resets the bitmap to null when the row's note changes, and the effect
    // reloads it for the new id. Until getThumbnail returns, or if it returns null, the grey box
    // stays empty.
    LaunchedEffect(note.id) { thumb = NotesApp.repo.getThumbnail(note.id, true) }
    Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The fixed 56 dp box keeps rows aligned whether or not a thumbnail has loaded.
            // ContentScale.Fit keeps the whole page visible inside it.
            Box(Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
                thumb?.let { Image(it.asImageBitmap(), "Vorschau", Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column only the width left after the thumbnail and both
            // buttons, so a long title wraps instead of pushing the buttons out.
            Column(Modifier.weight(1f)) {
                Text(note.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                // updatedAt is read as milliseconds since the epoch and shown as day.month.year,
                // without the time of day.
                Text(SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(note.updatedAt)),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton(onClick = onRestore) { Icon(Icons.Filled.Restore, "Wiederherstellen") }
            IconButton(onClick = onDelete) {
                // The error tint marks the destructive action. The click only requests the delete,
                // and the dialog then asks for confirmation.
                Icon(Icons.Filled.DeleteForever, "Endgültig löschen", tint = MaterialTheme.colorScheme.error)
            }
        }
    }
}
