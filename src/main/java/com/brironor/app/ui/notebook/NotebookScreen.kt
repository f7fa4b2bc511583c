/*
 * Shows one notebook for a note id as a scaffold with a top bar for undo, redo, adding pages,
 * export and sharing, an optional rail of page thumbnails, a tool row and a drawing canvas with
 * zoom buttons. All state lives in NotebookViewModel; the composables only read its fields and
 * forward clicks to its methods. The canvas is a classic view hosted through AndroidView: it is
 * built once, handed the view model's controller and registered back with attachCanvas, and
 * afterwards only swapped to a new document when the current page object changes. Exports and
 * share links report back through callbacks that either launch a share chooser or set a message
 * for the snackbar.
 */
package com.brironor.app.ui.notebook

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoFixNormal
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.FitScreen
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.Highlight
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.filled.ViewSidebar
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.brironor.app.canvas.InfiniteCanvasView
import com.brironor.app.canvas.ThumbnailRenderer
import com.brironor.app.model.BackgroundTemplate
import com.brironor.app.model.NoteDocument
import com.brironor.app.model.Tool
import com.brironor.app.ui.editor.TextInputDialog
import com.brironor.app.ui.share.ShareLinkDialog
import com.brironor.app.util.AppPrefs

/**
 * Entry composable for one note; onBack is wired to both back arrows, the one in the loading bar
 * and the one in the full bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotebookScreen(noteId: String, onBack: () -> Unit) {
    // Keying by noteId gives each note its own view model in the current store, and the factory
    // only runs when no instance exists for that key yet.
    val vm: NotebookViewModel = viewModel(key = noteId, factory = notebookFactory(noteId))
    val ctx = LocalContext.current
    // Local dialog and message state survives recomposition but not process death, since it uses
    // remember rather than rememberSaveable.
    var showTemplatePicker by remember { mutableStateOf(false) }
    var shareLink by remember { mutableStateOf<String?>(null) }
    // Kept alongside shareLink so the share dialog gets both values from the same result, and both
    // are cleared together on dismiss.
    var shareId by remember { mutableStateOf<String?>(null) }
    // Set by failed exports or share-link requests and consumed by the LaunchedEffect below, which
    // resets it to null after showing it.
    var shareMsg by remember { mutableStateOf<String?>(null) }
    // Set by the canvas' text tool: inserts the typed text where the page was tapped.
    var textInput by remember { mutableStateOf<((String) -> Unit)?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    // While loading, or if no notebook is present, only a bare bar with a back arrow is drawn and
    // the rest of the function is skipped through the early return.
    if (vm.loading || vm.notebook == null) {
        Scaffold(topBar = { TopAppBar(title = { Text("Laden…") }, navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }) }) {}
        return
    }
    // May still be null with a loaded notebook; in that case the toolbar and zoom buttons still
    // show but no canvas is created.
    val doc = vm.currentDoc

    // The title is the current page's template name, and it falls back to an empty string when
    // currentPageIndex is outside the page list.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(vm.pages.getOrNull(vm.currentPageIndex)?.template?.name ?: "") },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } },
                actions = {
                    IconButton(onClick = { vm.undo() }) { Icon(Icons.Filled.Undo, "Rückgängig") }
                    IconButton(onClick = { vm.redo() }) { Icon(Icons.Filled.Redo, "Wiederholen") }
                    IconButton(onClick = { showTemplatePicker = true }) { Icon(Icons.Filled.Add, "Seite hinzufügen") }
                    IconButton(onClick = {
                        vm.exportCurrentImage { uri ->
                            if (uri != null) ctx.startActivity(Intent.createChooser(sendIntent(uri, "image/png"), "Bild teilen"))
                            else shareMsg = "Export fehlgeschlagen"
                        }
                    }) { Icon(Icons.Filled.Image, "PNG") }
                    IconButton(onClick = {
                        vm.exportNotebookPdf { uri ->
                            if (uri != null) ctx.startActivity(Intent.createChooser(sendIntent(uri, "application/pdf"), "PDF teilen"))
                            else shareMsg = "PDF-Export fehlgeschlagen"
                        }
                    }) { Icon(Icons.Filled.PictureAsPdf, "PDF") }
                    IconButton(onClick = {
                        vm.createShareLink { result ->
                            val url = result.url
                            if (url != null) { shareLink = url; shareId = result.shareId }
                            else shareMsg = "Link fehlgeschlagen"
                        }
                    }) { Icon(Icons.Filled.Share, "Teilen") }
                    IconButton(onClick = { vm.togglePreviewRail() }) { Icon(Icons.Filled.ViewSidebar, "Seiten") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Row(
            modifier = Modifier.fillMaxSize().padding(padding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Seiten-Vorschau links (toggelbar)
            AnimatedVisibility(vm.showPagePreview) {
                // The rail is 110dp wide with 6dp padding, so each thumbnail card gets 98dp of
                // width; it scrolls on its own, so long notebooks do not push the canvas.
                Column(
                    modifier = Modifier.width(110.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Index i is passed to every page action, so select, duplicate and delete all
                    // address pages by their position in vm.pages.
                    vm.pages.forEachIndexed { i, page ->
                        PagePreview(
                            index = i,
                            selected = i == vm.currentPageIndex,
                            document = page,
                            onClick = { vm.selectPage(i) },
                            onDuplicate = { vm.duplicatePage(i) },
                            onDelete = { vm.deletePage(i) },
                        )
                    }
                    // Opens the same template dialog as the plus icon in the top bar, so both
                    // paths add pages through vm.addPage.
                    TextButton(onClick = { showTemplatePicker = true }) { Text("+ Seite") }
                }
            }
            // weight(1f) gives this column all width left after the rail, or the full width when
            // the rail is hidden.
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                NotebookToolbar(vm)
                // Inside the Box later children draw on top, so the zoom column declared after the
                // canvas floats over it.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    if (doc != null) {
                        // factory runs only when the view is first created; later page switches go
                        // through update, so anything set only in factory stays fixed for the life
                        // of the view.
                        AndroidView(
                            factory = { c ->
                                InfiniteCanvasView(c).apply {
                                    // The controller is set before the document, and attachCanvas
                                    // comes last, so the view model receives a view that is
                                    // already configured.
                                    controller = vm.controller
                                    document = doc
                                    // The view is bounded to the page only when the document has a
                                    // background image path; pages without one get the unbounded
                                    // canvas.
                                    boundedToPage = doc.backgroundImagePath != null
                                    // Finger drawing follows the setting, as in the editor.
                                    controller.fingerDrawing = AppPrefs.fingerPenEnabled(c)
                                    // The text and icon tools ask the screen; the answer goes to
                                    // the view itself, which holds the current page.
                                    onTextRequested = { x, y -> textInput = { t -> addTextItem(x, y, t, vm.controller.textSize, vm.controller.textColor) } }
                                    onIconRequested = { x, y -> addIconItem(x, y, vm.controller.iconGlyph, vm.controller.iconSize) }
                                    vm.attachCanvas(this)
                                }
                            },
                            update = { v ->
                                if (v.document !== doc) {
                                    // The reference check (!==) means a new document object, not
                                    // changed content, triggers this; the view then gets the new
                                    // bounds flag, is redrawn and refit to the page, so the zoom
                                    // is reset on every page switch.
                                    v.document = doc
                                    v.boundedToPage = doc.backgroundImagePath != null
                                    v.invalidateExternal()
                                    v.fitToPage()
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    // Zoom controls sit bottom-right with 12dp padding and call the view model
                    // rather than the view, which reaches the canvas through the instance it got
                    // from attachCanvas.
                    Column(
                        modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        FilledTonalIconButton(onClick = { vm.zoomIn() }) { Icon(Icons.Filled.Add, "Zoom +") }
                        FilledTonalIconButton(onClick = { vm.zoomOut() }) { Icon(Icons.Filled.Remove, "Zoom −") }
                        FilledTonalIconButton(onClick = { vm.fitContent() }) { Icon(Icons.Filled.FitScreen, "Einpassen") }
                    }
                }
            }
        }
    }

    // Both the top-bar plus and the rail button only set this flag; picking a template adds the
    // page and closes the dialog in one click handler.
    if (showTemplatePicker) {
        PageTemplateDialog(
            onPick = { tpl -> vm.addPage(tpl); showTemplatePicker = false },
            onDismiss = { showTemplatePicker = false },
        )
    }

    textInput?.let { TextInputDialog(onConfirm = it, onDismiss = { textInput = null }) }

    // Keyed on the message: a new value shows the snackbar, which suspends until it is dismissed,
    // then clearing it to null restarts the effect, which does nothing for null.
    LaunchedEffect(shareMsg) { shareMsg?.let { snackbarHostState.showSnackbar(it); shareMsg = null } }
    // The dialog is shown as long as a link is set; dismissing clears both link and id.
    shareLink?.let { link ->
        ShareLinkDialog(link, shareId, onDismiss = { shareLink = null; shareId = null })
    }
}

// Intent zum Teilen einer exportierten Datei
private fun sendIntent(uri: Uri, mime: String): Intent =
    Intent(Intent.ACTION_SEND).apply {
        // The MIME type lets the chooser offer apps that accept images or PDFs, depending on which
        // export called this.
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        // Gives the receiving app read access to the content URI for this intent, which it would
        // otherwise be denied.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

// ---------------------------------------------------------------- Seiten-Vorschau

@Composable
private fun PagePreview(
    index: Int,
    selected: Boolean,
    document: NoteDocument,
    onClick: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
) {
    // Keyed on the document, so a new page object resets the bitmap to null and the page number
    // placeholder shows until the new thumbnail is ready.
    var bmp by remember(document) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(document) {
        // Restarts whenever the document changes; a render still running for the old document is
        // cancelled with the old effect, as long as it suspends.
        bmp = ThumbnailRenderer.render(document, 180)
    }
    // Menu state is not keyed, so an open menu stays open across thumbnail refreshes of the same
    // card.
    var menu by remember { mutableStateOf(false) }
    // Selected cards get a 2dp primary border, others a 1dp half-transparent outline; clip comes
    // first so the click ripple follows the rounded shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(if (selected) 2.dp else 1.dp,
                if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // aspectRatio(0.7f) sets width over height: with the 98dp card minus 6dp padding on each
        // side the preview is 86dp wide and about 123dp tall.
        Box(
            Modifier.fillMaxWidth().aspectRatio(0.7f).clip(RoundedCornerShape(8.dp)).background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            val b = bmp
            if (b != null) {
                // ContentScale.Fit keeps the whole rendered page visible inside the fixed frame,
                // leaving white bars if the ratios differ.
                Image(b.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Placeholder shows the one-based page number, so index 0 reads as 1.
                    Text("${index + 1}", color = Color.Gray)
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // The label repeats the one-based number and is bold and in the primary color only for
            // the selected page.
            Text(
                "S. ${index + 1}",
                style = MaterialTheme.typography.labelSmall,
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            )
            // The 18dp button is smaller than the usual touch target, so taps near it can land on
            // the card and select the page instead.
            IconButton(onClick = { menu = true }, modifier = Modifier.size(18.dp)) { Icon(Icons.Filled.MoreHoriz, "Seitenmenü") }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Both items close the menu before running the action, so the menu is gone even if
                // the action removes this card.
                DropdownMenuItem(text = { Text("Duplizieren") }, onClick = { menu = false; onDuplicate() })
                DropdownMenuItem(text = { Text("Löschen") }, onClick = { menu = false; onDelete() })
            }
        }
    }
}

// ---------------------------------------------------------------- Toolbar

@Composable
private fun NotebookToolbar(vm: NotebookViewModel) {
    // Seeded once from the controller and afterwards only changed by these buttons; a tool change
    // made elsewhere on the controller is not reflected in the highlight.
    var selectedTool by remember { mutableStateOf(vm.controller.tool) }
    Surface(color = MaterialTheme.colorScheme.surfaceContainer, shadowElevation = 2.dp) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each button sets the local highlight, then the controller's tool, then calls
            // vm.toolbarChanged, so the view model sees the new tool already set.
            ToolButton(Icons.Filled.Edit, selectedTool == Tool.PEN) { selectedTool = Tool.PEN; vm.controller.tool = Tool.PEN; vm.toolbarChanged() }
            ToolButton(Icons.Filled.Highlight, selectedTool == Tool.HIGHLIGHTER) { selectedTool = Tool.HIGHLIGHTER; vm.controller.tool = Tool.HIGHLIGHTER; vm.toolbarChanged() }
            ToolButton(Icons.Filled.AutoFixNormal, selectedTool == Tool.ERASER) { selectedTool = Tool.ERASER; vm.controller.tool = Tool.ERASER; vm.toolbarChanged() }
            ToolButton(Icons.Filled.PanTool, selectedTool == Tool.HAND) { selectedTool = Tool.HAND; vm.controller.tool = Tool.HAND; vm.toolbarChanged() }
            // Splits the drawing and navigation tools from the shape, text and icon tools.
            VerticalDivider(Modifier.height(28.dp).padding(horizontal = 4.dp))
            ToolButton(Icons.Filled.Gesture, selectedTool == Tool.SHAPE) { selectedTool = Tool.SHAPE; vm.controller.tool = Tool.SHAPE; vm.toolbarChanged() }
            ToolButton(Icons.Filled.TextFields, selectedTool == Tool.TEXT) { selectedTool = Tool.TEXT; vm.controller.tool = Tool.TEXT; vm.toolbarChanged() }
            ToolButton(Icons.Filled.EmojiEmotions, selectedTool == Tool.ICON) { selectedTool = Tool.ICON; vm.controller.tool = Tool.ICON; vm.toolbarChanged() }
        }
    }
}

/**
 * Square 36dp tool button with a 20dp icon; the selected state changes only the fill and tint, not
 * the size.
 */
@Composable
private fun ToolButton(icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // The Surface with onClick is itself clickable and clipped to the shape, so the highlight and
    // ripple share the 10dp rounded corners.
    Surface(
        onClick = onClick, modifier = Modifier.size(36.dp), shape = shape,
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
    ) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Icon(icon, null, modifier = Modifier.size(20.dp), tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant) } }
}

// ---------------------------------------------------------------- Seiten-Vorlagen-Dialog

@Composable
private fun PageTemplateDialog(onPick: (BackgroundTemplate) -> Unit, onDismiss: () -> Unit) {
    // confirmButton is empty, so picking a template row is the only way to choose, and the dismiss
    // button only closes.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Schließen") } },
        title = { Text("Seiten-Vorlage wählen") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                // Pairs each background template with its label; the list order is the order shown
                // in the dialog.
                val templates = listOf(
                    BackgroundTemplate.NONE to "Leer",
                    BackgroundTemplate.RULED to "Linien",
                    BackgroundTemplate.GRID to "Kariert",
                    BackgroundTemplate.DOTS to "Punktraster",
                    BackgroundTemplate.BLOCK to "Schreibblock",
                )
                // Each row calls onPick with its template; closing the dialog is left to the
                // caller.
                templates.forEach { (tpl, label) ->
                    Surface(onClick = { onPick(tpl) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                        Text(label, modifier = Modifier.padding(12.dp))
                    }
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
                Text("Spezial: Cornell & To-do als Text-Vorlagen auf der Seite eingefügt.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each chip passes a plain background template to onPick, the same path the
                    // rows above use.
                    AssistChip(onClick = { onPick(BackgroundTemplate.GRID) }, label = { Text("Cornell") })
                    AssistChip(onClick = { onPick(BackgroundTemplate.DOTS) }, label = { Text("To-do") })
                }
            }
        },
    )
}

/**
 * Builds the factory for viewModel; noteId is captured in the initializer, which only runs when no
 * view model exists yet for this key.
 */
private fun notebookFactory(noteId: String): ViewModelProvider.Factory = viewModelFactory {
    initializer { NotebookViewModel(noteId) }
}
