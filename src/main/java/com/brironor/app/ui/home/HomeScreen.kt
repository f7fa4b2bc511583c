/*
 * Builds the home screen from state held in HomeViewModel, which is refreshed when the screen
 * enters composition. The body is chosen in a fixed order: a spinner while loading, then a row of
 * search hits when the query is not blank, otherwise scrolling sections for frequent folders,
 * recent notes and favorites. Cards report taps by passing an id to onOpenNote or onOpenFolder,
 * and each section's "see all" button calls onNavigateFiles. The header's "Neu" button sets a
 * local flag that shows a bottom sheet; its choices either start creation in a coroutine or hand
 * off to onCameraCapture.
 */
package com.brironor.app.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brironor.app.NotesApp
import com.brironor.app.model.Folder
import com.brironor.app.model.NoteMeta
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Entry composable for the home screen; navigation is left to the caller through the callbacks,
 * and the view model defaults to the one scoped by viewModel() for the current owner.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onOpenNote: (String) -> Unit,
    onOpenFolder: (String) -> Unit,
    onNavigateFiles: () -> Unit,
    onCameraCapture: () -> Unit = {},
    vm: HomeViewModel = viewModel(),
) {
    // Controls whether NewSheet is shown; remember keeps it across recompositions but not across
    // configuration changes, so an open sheet closes on rotation.
    var showNew by remember { mutableStateOf(false) }

    // The Unit key makes refresh run once per entry into composition rather than on every
    // recomposition; leaving and returning to the screen runs it again.
    LaunchedEffect(Unit) { vm.refresh() }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = { Surface(color = MaterialTheme.colorScheme.background) { HomeScreenHeader(vm) { showNew = true } } },
    ) { padding ->
        if (vm.loading) {
            // The Scaffold padding is applied so the spinner is centred in the area below the top
            // bar, not behind it.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Returning from the content lambda skips both the search and section layouts while
            // loading, but the sheet below the Scaffold can still be shown.
            return@Scaffold
        }

        // isNotBlank means a query of only spaces still shows the normal sections, while any
        // visible character switches to the result row.
        if (vm.query.isNotBlank()) {
            // Suchmodus – alle Treffer
            Column(Modifier.fillMaxSize().padding(padding)) {
                // The title shows the raw query and the hit count, for example two results for
                // "abc" read „abc“ – 2.
                Text("Suchergebnisse für „${vm.query}“ – ${vm.searchResults.size}",
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.titleSmall)
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Search hits reuse the card layout through SearchResultCard and open the
                    // tapped note by id.
                    items(vm.searchResults) { m -> SearchResultCard(m) { onOpenNote(it) } }
                }
            }
            return@Scaffold
        }

        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Häufig verwendet (Ordner)
            SectionHeader("Häufig verwendete Ordner", onNavigateFiles)
            // With no frequent folders a hint replaces the row, so the section header never sits
            // above an empty gap.
            if (vm.frequentFolders.isEmpty()) {
                Text("Noch keine Ordner angelegt.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The folder id is captured here, since FolderChip itself only reports a click
                    // without an argument.
                    items(vm.frequentFolders) { f -> FolderChip(f) { onOpenFolder(f.id) } }
                }
            }

            // Zuletzt geöffnet
            SectionHeader("Zuletzt geöffnet", onNavigateFiles)
            // The same empty-state pattern as the folders, applied to the recent list.
            if (vm.recent.isEmpty()) {
                Text("Noch keine Dokumente geöffnet.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(vm.recent) { m -> RecentCard(m) { onOpenNote(it) } }
                }
            }

            // Favoriten (Notizen + Ordner)
            SectionHeader("Favoriten", onNavigateFiles)
            // The hint appears only when both favorite lists are empty; if either has entries, the
            // shared row is shown.
            if (vm.favorites.isEmpty() && vm.favoriteFolders.isEmpty()) {
                Text("Markiere Dateien oder Ordner als Favorit.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Favorite notes and favorite folders share one row, with all notes placed
                    // before all folders.
                    items(vm.favorites) { m -> RecentCard(m) { onOpenNote(it) } }
                    items(vm.favoriteFolders) { f -> FolderChip(f) { onOpenFolder(f.id) } }
                }
            }
        }
    }

    // The sheet lives outside the Scaffold, so it overlays whichever body is currently shown.
    if (showNew) {
        // Each create callback first clears showNew, which removes the sheet from composition
        // before any work starts; the photo option calls onCameraCapture directly instead of
        // launching a coroutine.
        NewSheet(
            onDismiss = { showNew = false },
            onCreateFolder = {
                showNew = false
                // The scope is created per click and is not tied to this composable, so leaving
                // the screen does not cancel the creation.
                CoroutineScope(Dispatchers.Main).launch { createFolderAndOpen(onOpenFolder) }
            },
            onCreateNotebook = {
                showNew = false
                CoroutineScope(Dispatchers.Main).launch { createNotebookAndOpen(onOpenNote) }
            },
            onCreateNote = {
                showNew = false
                CoroutineScope(Dispatchers.Main).launch { createNoteAndOpen(onOpenNote) }
            },
            onCreateTextDoc = {
                showNew = false
                CoroutineScope(Dispatchers.Main).launch { createTextNoteAndOpen(onOpenNote) }
            },
            onCreatePhoto = {
                showNew = false
                onCameraCapture()
            },
        )
    }
}

/** Title, the "new" button that opens the sheet, and the search field bound to [HomeViewModel.query]. */
@Composable
private fun HomeScreenHeader(vm: HomeViewModel, onNew: () -> Unit) {
    // statusBarsPadding keeps the title and button clear of the system status bar, since the top
    // bar surface only paints the background colour.
    Column(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Startseite", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            FilledTonalButton(onClick = onNew) {
                Icon(Icons.Filled.Add, null, Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Neu")
            }
        }
        Spacer(Modifier.height(8.dp))
        // Each keystroke goes straight to updateQuery, and the field reads its text back from
        // vm.query, so the view model holds the only copy of the query.
        OutlinedTextField(
            value = vm.query, onValueChange = vm::updateQuery,
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            placeholder = { Text("Notizen durchsuchen") },
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            shape = RoundedCornerShape(14.dp),
        )
    }
}

/**
 * Row with a section title on the left and an "Alle anzeigen" button on the right; every caller
 * here passes the same onNavigateFiles, so all sections lead to one place.
 */
@Composable
private fun SectionHeader(title: String, onSeeAll: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        TextButton(onClick = onSeeAll) { Text("Alle anzeigen") }
    }
}

/**
 * Clickable pill with a folder icon and name; the icon's tint is taken from the folder's own color
 * value, so each chip matches its folder.
 */
@Composable
fun FolderChip(folder: Folder, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
        border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(0.6f)),
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Folder, contentDescription = null, Modifier.size(18.dp),
                tint = androidx.compose.ui.graphics.Color(folder.color))
            Spacer(Modifier.width(8.dp))
            Text(folder.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * Fixed-width note card with a thumbnail area and a title and date below, shared by the recent,
 * favorites and search rows.
 */
@Composable
fun RecentCard(meta: NoteMeta, onOpen: (String) -> Unit) {
    // Thumbnail über das Repository laden.
    var bmp by remember(meta.id) { mutableStateOf<android.graphics.Bitmap?>(null) }
    // Keying both the state and the effect on meta.id resets the bitmap to null and restarts the
    // load when a slot is reused for another note, so a stale thumbnail is not shown while the new
    // one loads.
    LaunchedEffect(meta.id) { bmp = NotesApp.repo.getThumbnail(meta.id, false) }
    Surface(
        // Nur 160dp breit; lange Namen auf höchstens zwei Zeilen umbrechen.
        onClick = { onOpen(meta.id) }, modifier = Modifier.width(160.dp),
        shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface,
        shadowElevation = 2.dp,
        border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(0.5f)),
    ) {
        Column {
            // The 100dp box keeps the same height whether a thumbnail or the fallback icon is
            // shown.
            Box(Modifier.fillMaxWidth().height(100.dp).background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center) {
                // If no bitmap is loaded yet or none exists, an icon chosen by meta.type is shown:
                // "notebook" gives the book icon, "text" the document icon, and any other value,
                // including an unknown one, the edit icon.
                bmp?.asImageBitmap()?.let { Image(it, contentDescription = null, Modifier.fillMaxSize().padding(8.dp), contentScale = androidx.compose.ui.layout.ContentScale.Fit) }
                    ?: Icon(
                        when (meta.type) {
                            "notebook" -> Icons.Filled.MenuBook
                            "text" -> Icons.Filled.Description
                            else -> Icons.Filled.Edit
                        },
                        null, Modifier.size(28.dp), tint = MaterialTheme.colorScheme.primary,
                    )
            }
            Column(Modifier.padding(10.dp)) {
                // minLines = 2 reserves two lines even for a one-word title, so every card in a
                // row has the same height.
                Text(meta.title, style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2, minLines = 2)
                // updatedAt is treated as epoch milliseconds and shown as day.month.four-digit
                // year with leading zeros, in the device's default locale and time zone.
                Text(SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(meta.updatedAt)),
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Search hits look exactly like recent cards; keeping a separate name lets the search layout
 * change later without touching RecentCard.
 */
@Composable
fun SearchResultCard(meta: NoteMeta, onOpen: (String) -> Unit) = RecentCard(meta, onOpen)

/**
 * Bottom sheet listing the six creation choices; the text-document and photo callbacks default to
 * no-ops, so a caller that omits them gets items that only close the sheet if the caller's own
 * callbacks do.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NewSheet(
    onDismiss: () -> Unit,
    onCreateFolder: () -> Unit,
    onCreateNotebook: () -> Unit,
    onCreateNote: () -> Unit,
    onCreateTextDoc: () -> Unit = {},
    onCreatePhoto: () -> Unit = {},
) {
    // Swiping the sheet away or tapping outside it calls onDismiss, which in HomeScreen clears
    // showNew.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Neu erstellen", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            ListItem(headlineContent = { Text("Neuer Ordner") }, supportingContent = { Text("Strukturiere deine Inhalte") },
                leadingContent = { Icon(Icons.Filled.CreateNewFolder, null) },
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onCreateFolder))
            ListItem(headlineContent = { Text("Neues Notizbuch") }, supportingContent = { Text("Freeform-Notizen mit Stift") },
                leadingContent = { Icon(Icons.Filled.MenuBook, null) },
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onCreateNotebook))
            // The list order differs from the parameter order: "Neues Dokument" uses
            // onCreateTextDoc, and "Neue Notiz" below uses onCreateNote.
            ListItem(headlineContent = { Text("Neues Dokument") }, supportingContent = { Text("Rich-Text, Tabellen & KI") },
                leadingContent = { Icon(Icons.Filled.Description, null) },
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onCreateTextDoc))
            ListItem(headlineContent = { Text("Neue Notiz") }, supportingContent = { Text("Schnelle Textnotiz") },
                leadingContent = { Icon(Icons.Filled.Edit, null) },
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onCreateNote))
            // Both this item and the scan item below trigger onCreatePhoto, so they lead to the
            // same flow.
            ListItem(headlineContent = { Text("Foto aufnehmen") }, supportingContent = { Text("Snap to Notes") },
                leadingContent = { Icon(Icons.Filled.PhotoCamera, null) },
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onCreatePhoto))
            ListItem(headlineContent = { Text("Dokument scannen") }, supportingContent = { Text("Schnelle Erfassung") },
                leadingContent = { Icon(Icons.Filled.DocumentScanner, null) },
                // Scanning uses the photo capture flow, with its crop and rotate step.
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onCreatePhoto))
        }
    }
}
