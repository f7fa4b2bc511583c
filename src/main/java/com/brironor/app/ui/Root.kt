/*
 * NotesAppRoot is the app's top-level composable. It keeps navigation state (open note, its type,
 * destination, folder) and shows either a full-screen note editor or the scaffold with the
 * selected destination screen. On launch it checks for an update and shows a dialog that drives
 * installUpdate through shared state holders. It also overlays import dialogs for any pending
 * ImportManager request and a camera capture flow, and each of these ends by opening the resulting
 * note. NoteScreen works out a note's type and gives each open note its own ViewModelStore, while
 * RecentScreen and FavoritesScreen load their lists from the repository once, showing a spinner
 * until the lists arrive.
 */
package com.brironor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.brironor.app.NotesApp
import com.brironor.app.data.ImportManager
import com.brironor.app.data.VersionInfo
import com.brironor.app.model.Folder
import com.brironor.app.model.NavDestination
import com.brironor.app.model.NoteMeta
import com.brironor.app.ui.ai.AiChatScreen
import com.brironor.app.ui.camera.CameraImportFlow
import com.brironor.app.ui.editor.EditorScreen
import com.brironor.app.ui.files.FilesScreen
import com.brironor.app.ui.files.RecentFavoritesList
import com.brironor.app.ui.home.HomeScreen
import com.brironor.app.ui.notebook.NotebookScreen
import com.brironor.app.ui.qr.QRGeneratorScreen
import com.brironor.app.ui.settings.SettingsScreen
import com.brironor.app.ui.share.ShareScreen
import com.brironor.app.ui.shares.ShareManagerScreen
import com.brironor.app.ui.shell.AppScaffold
import com.brironor.app.ui.shortener.ShortenerScreen
import com.brironor.app.ui.texteditor.TextEditorScreen
import com.brironor.app.ui.trash.TrashScreen
import com.brironor.app.util.UpdateCheckService
import com.brironor.app.util.UpdateHelper
import kotlinx.coroutines.launch

@Composable
fun NotesAppRoot() {
    // A non-null id replaces the whole scaffold with NoteScreen. rememberSaveable keeps these four
    // values when the activity is recreated.
    var currentNoteId   by rememberSaveable { mutableStateOf<String?>(null) }
    // Null makes NoteScreen look the type up in the repository. "notebook" is set only by the
    // Files screen, so that path skips the lookup.
    var currentNoteType by rememberSaveable { mutableStateOf<String?>(null) }
    var currentDest     by rememberSaveable { mutableStateOf(NavDestination.HOME) }
    // Shared by the scaffold and FilesScreen. The Home and Favorites folder callbacks set it and
    // then switch to MY_FILES, so the folder opens there.
    var currentFolderId by rememberSaveable { mutableStateOf<String?>(null) }
    // Camera capture flow state
    var cameraTarget    by remember { mutableStateOf<String?>(null) }
    // These use plain remember, unlike the navigation state, so a recreated activity starts with
    // the camera flow closed and no target folder.
    var showCamera      by remember { mutableStateOf(false) }

    // ── Update check (runs once on launch) ──
    // Held as state objects too, so installUpdate can set them for each outcome.
    val updateInfoState  = remember { mutableStateOf<VersionInfo?>(null) }
    // The dialog is shown only while this flag is true and updateInfo is non-null. Dismissing
    // clears both.
    val showUpdateState  = remember { mutableStateOf(false) }
    val downloadingState = remember { mutableStateOf(false) }
    // Download percentage from 0 to 100, or null when no download is running. UpdateDialog treats
    // null as 0.
    val progressState    = remember { mutableStateOf<Int?>(null) }
    val updateErrorState = remember { mutableStateOf<String?>(null) }
    var updateInfo      by updateInfoState
    var showUpdateDlg   by showUpdateState
    var downloading     by downloadingState
    var progress        by progressState
    var updateError     by updateErrorState
    val context         = LocalContext.current
    val scope           = rememberCoroutineScope()

    // Keyed on Unit, so the check runs when NotesAppRoot enters composition, not on every
    // recomposition. A null result means there is no newer version, and no dialog appears.
    LaunchedEffect(Unit) {
        val v = UpdateHelper.checkForUpdate()
        if (v != null) {
            updateInfo = v
            showUpdateDlg = true
        }
        // Start the background update-check service if it is enabled.
        if (UpdateCheckService.isEnabled(context)) {
            UpdateCheckService.start(context)
        }
    }

    // While a note is open, the early return below skips the scaffold, the import dialogs and the
    // camera flow. A pending import request therefore waits until the note is closed. Only the
    // update dialog is repeated in this branch so it can still appear over the editor.
    if (currentNoteId != null) {
        NoteScreen(
            noteId = currentNoteId!!,
            type = currentNoteType,
            onBack = { currentNoteId = null; currentNoteType = null }
        )
        // A local copy lets the null check smart-cast, which the delegated updateInfo property
        // does not allow.
        val upd = updateInfo
        if (showUpdateDlg && upd != null) {
            UpdateDialog(
                version = upd,
                updating = downloading,
                progress = progress,
                error = updateError,
                onUpdate = {
                    downloading = true; progress = 0; updateError = null
                    scope.launch {
                        // Progress arrives through the callback as a percentage. On success the
                        // dialog closes; otherwise it stays open with the outcome's message and
                        // the button is enabled again for a retry.
                        installUpdate(context, upd, progressState, downloadingState, showUpdateState, updateInfoState, updateErrorState)
                    }
                },
                onDismiss = {
                    if (!upd.mandatory) {
                        // Clearing every update field hides the dialog and resets progress and
                        // error, so a later check starts fresh. Mandatory updates ignore dismissal
                        // entirely.
                        showUpdateDlg = false; updateInfo = null; updateError = null; progress = null
                    }
                },
                mandatory = upd.mandatory,
            )
        }
        // Stops here, so nothing below is composed on top of the note screen.
        return
    }

    // The content lambda ignores the padding parameter it receives. Each destination screen fills
    // the scaffold's content area itself.
    AppScaffold(
        selected       = currentDest,
        onNavigate     = { currentDest = it },
        currentFolderId = currentFolderId,
        onFolderNavigate = { currentFolderId = it },
    ) { _ ->
        when (currentDest) {
            // Opening a note from Home resets the type to null, so NoteScreen resolves it from the
            // repository.
            NavDestination.HOME -> HomeScreen(
                onOpenNote = { noteId -> currentNoteId = noteId; currentNoteType = null },
                onOpenFolder = { folderId ->
                    currentFolderId = folderId
                    currentDest = NavDestination.MY_FILES
                },
                onNavigateFiles = { currentDest = NavDestination.MY_FILES },
                onCameraCapture = { cameraTarget = null; showCamera = true },
            )
            // The camera callback passes the folder being viewed as the capture target. Home
            // passes null instead.
            NavDestination.MY_FILES -> FilesScreen(
                onOpenNote = { noteId ->
                    currentNoteId = noteId; currentNoteType = null
                },
                onOpenNotebook = { id -> currentNoteId = id; currentNoteType = "notebook" },
                onOpenCamera = { targetFolderId ->
                    cameraTarget = targetFolderId
                    showCamera = true
                },
                currentFolderId = currentFolderId,
                onFolderChange = { currentFolderId = it },
            )
            // Only the id is set here. The type is already null, because it starts null and onBack
            // clears it together with the id, so NoteScreen resolves it.
            NavDestination.RECENT -> RecentScreen(onOpenNote = { currentNoteId = it })
            NavDestination.FAVORITES -> FavoritesScreen(
                onOpenNote = { currentNoteId = it },
                onOpenFolder = { currentFolderId = it; currentDest = NavDestination.MY_FILES },
            )
            NavDestination.AI_CHAT -> AiChatScreen()
            // Each of these utility screens returns to HOME on back, not to the destination that
            // was shown before it.
            NavDestination.QR_CODE -> QRGeneratorScreen(onBack = { currentDest = NavDestination.HOME })
            NavDestination.LINK_SHORTENER -> ShortenerScreen(onBack = { currentDest = NavDestination.HOME })
            NavDestination.SHARE -> ShareScreen(onBack = { currentDest = NavDestination.HOME })
            NavDestination.SHARED -> ShareManagerScreen(onBack = { currentDest = NavDestination.HOME })
            NavDestination.TRASH -> TrashScreen(onBack = { currentDest = NavDestination.HOME })
            NavDestination.SETTINGS -> SettingsScreen(
                onBack = { currentDest = NavDestination.HOME },
            )
        }
    }

    // Overlay the update dialog on top of the current screen.
    val upd = updateInfo
    // Composed after the scaffold, so the dialog appears above whichever destination is shown.
    if (showUpdateDlg && upd != null) {
        UpdateDialog(
            version = upd,
            updating = downloading,
            progress = progress,
            error = updateError,
            onUpdate = {
                downloading = true; progress = 0; updateError = null
                scope.launch {
                    // Same install path as in the note branch, sharing the same state holders.
                    installUpdate(context, upd, progressState, downloadingState, showUpdateState, updateInfoState, updateErrorState)
                }
            },
            onDismiss = {
                if (!upd.mandatory) {
                    showUpdateDlg = false; updateInfo = null; updateError = null; progress = null
                }
            },
            mandatory = upd.mandatory,
        )
    }

    // Import dialogs — shown whenever ImportManager has a pending request.
    val req = ImportManager.request
    if (req != null) {
        // Only the "pdf" kind gets the PDF-specific dialog. Every other kind uses the generic
        // ImportDialog.
        if (req.kind == "pdf") {
            // consume() runs before the note opens. Otherwise the request would still be pending
            // and the dialog would reappear once the note is closed.
            PdfImportDialog(request = req,
                onDone = { id -> ImportManager.consume(); currentNoteId = id; currentNoteType = null },
                onCancel = { ImportManager.consume() })
        } else {
            ImportDialog(request = req,
                onDone = { id -> ImportManager.consume(); currentNoteId = id },
                onCancel = { ImportManager.consume() })
        }
    }

    // Camera capture flow — invoked from Home/Files camera buttons.
    if (showCamera) {
        // cameraTarget is null when the flow starts from Home and holds the current folder when it
        // starts from Files. On success the flow closes and the captured note opens with its type
        // left for NoteScreen to resolve.
        CameraImportFlow(
            folderId = cameraTarget,
            onDone = { noteId ->
                showCamera = false
                currentNoteId = noteId
                currentNoteType = null
            },
            onCancel = { showCamera = false },
        )
    }
}

// ── Update dialog ─────────────────────────────────────────────────────────────
/** Mandatory updates are non-dismissable; nothing can be dismissed while updating. */
@Composable
private fun UpdateDialog(
    version: VersionInfo,
    updating: Boolean,
    progress: Int?,
    error: String?,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
    mandatory: Boolean,
) {
    // Tapping outside or pressing back dismisses only when no download is running and the update
    // is optional. The buttons follow the same rule through their enabled flags.
    AlertDialog(
        onDismissRequest = { if (!updating && !mandatory) onDismiss() },
        confirmButton = {
            TextButton(onClick = onUpdate, enabled = !updating) { Text("Jetzt aktualisieren") }
        },
        dismissButton = {
            if (!mandatory) TextButton(onClick = onDismiss, enabled = !updating) { Text("Später") }
        },
        title = { Text(if (mandatory) "Update erforderlich" else "Neue Version verfügbar") },
        text = {
            Column {
                // The version name comes from the VersionInfo returned by the update check.
                Text("BriroNor ${version.versionName} ist verfügbar.")
                // Blank release notes are left out together with their spacer, so the dialog does
                // not show an empty gap.
                if (version.releaseNotes.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(version.releaseNotes, style = MaterialTheme.typography.bodySmall)
                }
                if (updating) {
                    Spacer(Modifier.height(16.dp))
                    // A null progress shows as 0 %, so the bar appears empty before the first
                    // callback.
                    val pct = progress ?: 0
                    // The percentage is scaled to the 0–1 range the indicator expects. For
                    // example, 42 becomes 0.42.
                    LinearProgressIndicator(
                        progress = { pct / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        // No stop indicator at the end of the track
                        drawStopIndicator = {}
                    )
                    Spacer(Modifier.height(8.dp))
                    // Once the download reaches 100 the text switches from the percentage to the
                    // install message. For example, 99 shows "Lade herunter… 99 %", while 100
                    // shows "Installiere…".
                    Text(
                        if (pct < 100) "Lade herunter… $pct %" else "Installiere…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The error text stays visible under the progress area until a new attempt or a
                // dismissal clears it.
                error?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

// ── Note screen ───────────────────────────────────────────────────────────────
/**
 * Resolve the destination type for a note, then render the right editor.
 */
@Composable
private fun NoteScreen(noteId: String, type: String?, onBack: () -> Unit) {
    // Keyed on noteId, so opening a different note starts again from that note's passed-in type
    // instead of keeping the previous note's type.
    var resolvedType by remember(noteId) { mutableStateOf(type) }
    LaunchedEffect(noteId) {
        // The repository is queried only when the caller did not supply a type, as when a note is
        // opened from Home, Recent or a camera capture.
        if (resolvedType == null) {
            resolvedType = NotesApp.repo.noteType(noteId)
        }
    }
    // The open note's view models live in a store of their own, cleared (and so saved) when the note
    // closes; the next opening loads the note file afresh.
    val owner = remember(noteId) { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
    // Clearing the store when the note screen leaves composition, or when noteId changes, runs the
    // view models' cleanup.
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    // Editors that obtain view models through LocalViewModelStoreOwner get them from this per-note
    // store instead of the activity's store.
    CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
        when (resolvedType) {
            // While the type is still unknown, a centered spinner stands in for the editor.
            null        -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }

            "text" -> TextEditorScreen(noteId = noteId, onBack = onBack)

            "notebook" -> NotebookScreen(noteId = noteId, onBack = onBack)

            // Any other type opens the default editor.
            else -> EditorScreen(noteId = noteId, onBack = onBack)
        }
    }
}

// ── Recent screen ─────────────────────────────────────────────────────────────

@Composable
private fun RecentScreen(onOpenNote: (String) -> Unit) {
    // Starts empty and in the loading state, so the spinner shows until the first repository call
    // returns.
    var notes   by remember { mutableStateOf<List<NoteMeta>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }

    // Keyed on Unit, so the list is fetched each time this destination enters composition, which
    // also happens when the user comes back to it.
    LaunchedEffect(Unit) {
        // Asks the repository for at most 50 recent notes.
        notes   = NotesApp.repo.getRecentNotes(50)
        loading = false
    }

    if (loading) {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else {
        RecentFavoritesList(
            title       = "Zuletzt verwendet",
            notes       = notes,
            onOpenNote  = onOpenNote,
        )
    }
}

// ── Favorites screen ──────────────────────────────────────────────────────────

@Composable
private fun FavoritesScreen(onOpenNote: (String) -> Unit, onOpenFolder: (String) -> Unit) {
    var favNotes   by remember { mutableStateOf<List<NoteMeta>>(emptyList()) }
    var favFolders by remember { mutableStateOf<List<Folder>>(emptyList()) }
    var loading    by remember { mutableStateOf(true) }

    LaunchedEffect(Unit) {
        // Notes and folders are fetched one after the other. Loading ends only after both have
        // returned, so the list never shows just one of them.
        favNotes   = NotesApp.repo.getFavoriteNotes()
        favFolders = NotesApp.repo.getFavoriteFolders()
        loading    = false
    }

    if (loading) {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else {
        // Unlike the Recent list, this one also passes folders and a folder callback, which
        // RootScreen routes to MY_FILES.
        RecentFavoritesList(
            title       = "Favoriten",
            notes       = favNotes,
            folders     = favFolders,
            onOpenNote  = onOpenNote,
            onOpenFolder = onOpenFolder,
        )
    }
}
