/*
 * Renders an editor for a paged text note. It gets a view model for the note, shows a spinner
 * while that model is loading, and then shows a header, a scrolling list of page cards and a
 * bottom sheet for page settings. Screen-only state lives in remembered variables inside
 * TextEditorScreen: whether the sheet is open, which page is waiting to be deleted, the share
 * result and the snackbar message. Child composables only report events through callbacks. All
 * note data is read from and written to TextEditorViewModel. Each page card draws its template on
 * a canvas and lays a text field over it, sizing font, line height and padding from the card's
 * pixel size.
 */
package com.brironor.app.ui.texteditor

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.brironor.app.model.BackgroundTemplate
import com.brironor.app.model.PageSizeFormat
import com.brironor.app.ui.share.ShareLinkDialog
import com.brironor.app.util.LINE_FONT_FACTOR
import com.brironor.app.util.PAGE_LINE_DIVISOR
import com.brironor.app.util.PAGE_MARGIN_X_FRACTION
import com.brironor.app.util.PAGE_MARGIN_Y_FRACTION
import com.brironor.app.util.TextExport
import com.brironor.app.util.drawTextPageTemplate

@Composable
fun TextEditorScreen(noteId: String, onBack: () -> Unit) {
    // The model is keyed by noteId, so each note gets its own instance within the same owner. The
    // factory passes that id to the constructor.
    val vm: TextEditorViewModel = viewModel(key = noteId, factory = textEditorViewModelFactory(noteId))
    var showPageSheet by remember { mutableStateOf(false) }
    // Holds the index of the page awaiting confirmation. Null means no delete dialog is shown.
    var pageToDelete by remember { mutableStateOf<Int?>(null) }
    // A non-null link opens ShareLinkDialog below. Both share values are cleared together when the
    // dialog is dismissed.
    var shareLink by remember { mutableStateOf<String?>(null) }
    var shareNoteId by remember { mutableStateOf<String?>(null) }
    // Set by event handlers and consumed by the LaunchedEffect further down, which resets it to
    // null.
    var message by remember { mutableStateOf<String?>(null) }
    val snack = remember { SnackbarHostState() }
    val context = LocalContext.current

    // While loading, only a back button and a spinner are shown. The early return means the
    // snackbar effect, the sheet and the dialogs are not composed until loading ends. The
    // remembered state above sits before the return, so it survives the switch.
    if (vm.loading) {
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            topBar = {
                Surface(
                    modifier = Modifier.fillMaxWidth().statusBarsPadding(),
                    shape = RectangleShape,
                    color = MaterialTheme.colorScheme.surfaceContainer,
                    tonalElevation = 1.dp,
                    shadowElevation = 6.dp,
                ) {
                    Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onBack, modifier = Modifier.size(44.dp)) {
                            Icon(Icons.Filled.ArrowBack, contentDescription = "Zurück")
                        }
                    }
                }
            },
            content = { padding ->
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            },
        )
        return
    }
    // Keyed on the message. showSnackbar suspends until the snackbar is gone, and then the message
    // is reset to null. The effect then reruns with null and does nothing, so the same text can be
    // posted again later.
    LaunchedEffect(message) { message?.let { snack.showSnackbar(it); message = null } }

    Scaffold(
        topBar = {
            TextEditorHeader(
                vm = vm,
                onBack = onBack,
                onShare = {
                    vm.shareNote(context) { link, id ->
                        shareLink = link
                        // The callback receives both values. A null link means sharing failed, so
                        // no dialog opens and the error text goes to the snackbar instead.
                        shareNoteId = id
                        if (link == null) message = "Teilen fehlgeschlagen (keine Verbindung?)"
                    }
                },
                onPageSettings = { showPageSheet = true },
            )
        },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        PagesList(vm = vm, onRemovePage = { pageToDelete = it }, modifier = Modifier.fillMaxSize().padding(padding))
    }

    // The sheet closes only through its own dismiss callback. Choosing an option applies it at
    // once without closing the sheet.
    if (showPageSheet) {
        PageSettingsSheet(vm = vm, onDismiss = { showPageSheet = false })
    }

    // The captured index is removed only on confirm. The text shows it as a 1-based page number,
    // so index 0 reads "Seite 1".
    pageToDelete?.let { idx ->
        AlertDialog(
            onDismissRequest = { pageToDelete = null },
            confirmButton = { TextButton(onClick = { vm.removePage(idx); pageToDelete = null }) { Text("Entfernen") } },
            dismissButton = { TextButton(onClick = { pageToDelete = null }) { Text("Abbrechen") } },
            title = { Text("Seite entfernen?") },
            text = { Text("Seite ${idx + 1} wird entfernt. Das kann nicht rückgängig gemacht werden.") },
        )
    }

    // The non-null check is in the same composition, which is what makes the force unwrap hold.
    // shareNoteId may still be null here.
    if (shareLink != null) {
        ShareLinkDialog(link = shareLink!!, noteId = shareNoteId, onDismiss = { shareLink = null; shareNoteId = null })
    }
}

/**
 * Builds a factory whose initializer passes the note id into the view model, since the model's
 * constructor takes it.
 */
private fun textEditorViewModelFactory(noteId: String): ViewModelProvider.Factory = viewModelFactory {
    initializer { TextEditorViewModel(noteId) }
}

/**
 * Top bar with back, an editable title, page settings and share. It uses the same surface styling
 * as the loading bar, so the header does not shift when loading ends.
 */
@Composable
private fun TextEditorHeader(
    vm: TextEditorViewModel,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onPageSettings: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().statusBarsPadding(),
        shape = RectangleShape,
        color = MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = 1.dp,
        shadowElevation = 6.dp,
    ) {
        Column {
            Row(
                Modifier.fillMaxWidth().height(56.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack, modifier = Modifier.size(44.dp)) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "Zurück")
                }
                // Borders and container are transparent, so the field looks like a plain title.
                // weight(1f) lets it take whatever width the icon buttons leave.
                OutlinedTextField(
                    value = vm.title,
                    onValueChange = vm::onTitleChange,
                    modifier = Modifier.weight(1f),
                    textStyle = MaterialTheme.typography.titleMedium,
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                    ),
                )
                IconButton(onClick = onPageSettings) {
                    Icon(Icons.Filled.Settings, contentDescription = "Seiteneinstellungen")
                }
                IconButton(onClick = onShare) {
                    Icon(Icons.Filled.Share, contentDescription = "Teilen")
                }
            }
            // A 1 dp divider under the 56 dp row, drawn with the outline colour at half alpha.
            Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)))
        }
    }
}

/**
 * Lists every page card, followed by one trailing item that holds the add-page button.
 */
@Composable
private fun PagesList(
    vm: TextEditorViewModel,
    onRemovePage: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Items are addressed by position. Each card's text and callbacks use its current index
        // into vm.pages, so after a removal the later cards move down one index.
        items(count = vm.pages.size) { idx ->
            PageCard(vm = vm, pageIndex = idx, pageCount = vm.pages.size, text = vm.pages[idx], onRemove = { onRemovePage(idx) })
        }
        // This extra item always comes last, so the add button sits after the final page.
        item {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(
                    onClick = { vm.addPage() },
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    Row(
                        Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.Add, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Seite hinzufügen", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
    }
}

/**
 * One page drawn as a white sheet with the format's aspect ratio. It holds the template
 * background, the text field, and a page badge with an optional close button.
 */
@Composable
private fun PageCard(vm: TextEditorViewModel, pageIndex: Int, pageCount: Int, text: String, onRemove: () -> Unit) {
    // The card fills the list width, and its height follows from this ratio, so changing the page
    // format resizes every card.
    val aspect = TextExport.pageAspectRatio(vm.pageSize)
    Column {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(aspect)
                .background(Color.White, RoundedCornerShape(6.dp))
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f), RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The template canvas and the text field both use matchParentSize. The field therefore
            // measures the same box the template is drawn in, which its padding math relies on.
            TemplateBackground(template = vm.template, templateColor = vm.templateColor, modifier = Modifier.matchParentSize())
            BasicTextFieldPadded(
                modifier = Modifier.matchParentSize(),
                text = text,
                onTextChange = { vm.updatePage(pageIndex, it) },
            )
            // Seiten-Indikator + Lösch-Button (nur bei mehreren Seiten)
            Row(
                Modifier.align(Alignment.TopEnd).padding(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 1-based page indicator, for example "2 / 3" for index 1 of three pages.
                Text(
                    text = "${pageIndex + 1} / $pageCount",
                    modifier = Modifier
                        .background(Color.White.copy(alpha = 0.85f), CircleShape)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color(0xFF9AA5B1),
                    style = MaterialTheme.typography.labelSmall,
                )
                // A single page cannot be removed. The close button asks in the confirmation dialog
                // before the page is removed.
                if (pageCount > 1) {
                    Spacer(Modifier.width(6.dp))
                    Surface(
                        onClick = onRemove,
                        shape = CircleShape,
                        color = Color.White.copy(alpha = 0.85f)
                    ) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = "Seite entfernen",
                            modifier = Modifier.padding(4.dp).size(14.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Das eigentliche Schreibfeld mit `PlatformTextStyle(includeFontPadding = false)`, damit kein
 * zusätzliches Font-Padding pro Zeile entsteht und die erste Grundlinie auf
 * `top padding + ascent` liegt, passend zur ersten Linie der Vorlage.
 */
@Composable
private fun BasicTextFieldPadded(
    modifier: Modifier = Modifier,
    text: String,
    onTextChange: (String) -> Unit,
) {
    // Aktuelle Feldmaße per BoxWithConstraints, um zu berechnen, wo die erste
    // Baseline liegt, und das Padding so zu setzen, dass die erste Zeile auf der
    // ersten Vorlagenlinie startet.
    BoxWithConstraints(modifier) {
        // Constraint values are already in pixels. Because the field matches its parent's size,
        // these are the width and height of the page card.
        val (wPx, hPx) = with(LocalDensity.current) {
            constraints.maxWidth.toFloat() to constraints.maxHeight.toFloat()
        }
        // Line spacing scales with page width only. The font size, line height and every padding
        // value below are derived from it or from the page size.
        val lineSpacingPx = wPx / PAGE_LINE_DIVISOR
        val topPadPx = hPx * PAGE_MARGIN_Y_FRACTION
        val fontSizePx = lineSpacingPx * LINE_FONT_FACTOR
        // Keyed on the integer pixel size, so the Paint metrics are only rebuilt when the size
        // changes by a whole pixel. Fractional changes reuse the previous metrics.
        val fontMetrics = remember(fontSizePx.toInt()) { Paint().apply { this.textSize = fontSizePx }.fontMetrics }
        // Ziel: erste Grundlinie auf topPadPx + lineSpacingPx. Das obere Padding ist dieses Ziel
        // abzüglich des Abstands vom Zeilenanfang bis zur Grundlinie (halber Durchschuss + Ascent).
        val ascentPx = -fontMetrics.ascent
        // Paint.FontMetrics reports ascent as a negative offset above the baseline, which is why
        // the line above negates it. Descent is positive, so their sum is the glyph height.
        val descentPx = fontMetrics.descent
        val lineHeightPx = ascentPx + descentPx
        // The spare spacing is split evenly above and below the glyphs. It is clamped to 0 when
        // the font is taller than the spacing, so the baseline never sits above ascent from the
        // line start.
        val leadingSpacePx = ((lineSpacingPx - lineHeightPx) / 2f).coerceAtLeast(0f)
        val baselineFromLineStartPx = leadingSpacePx + ascentPx
        val firstBaselineTargetPx = topPadPx + lineSpacingPx
        // Worked example: spacing 40, ascent 28 and descent 8 give a glyph height of 36 and
        // leading of 2, so the baseline is 30 from the line start. With topPad 60 the target is
        // 100, so the top padding is 70. The clamp keeps text from ever starting above the top
        // margin.
        val paddingTopPx = (firstBaselineTargetPx - baselineFromLineStartPx).coerceAtLeast(topPadPx)
        val density = LocalDensity.current
        // The same width fraction is used for the start and end padding, so the text column is
        // centred horizontally.
        val hPadDp = density.run { (wPx * PAGE_MARGIN_X_FRACTION).toDp() }
        val topDp = density.run { paddingTopPx.toDp() }
        // The bottom margin uses the same height fraction as the top margin, without the baseline
        // adjustment.
        val bottomDp = density.run { (hPx * PAGE_MARGIN_Y_FRACTION).toDp() }
        val fontSizeSp = density.run { fontSizePx.toSp() }
        // The line height equals the line spacing, so after the first line each baseline moves
        // down by exactly one line spacing.
        val lineHeightSp = density.run { lineSpacingPx.toSp() }

        // A fixed dark ink is used instead of a theme colour, because the card background is
        // always white.
        val inkColor = Color(0xFF111111)
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier
                .fillMaxSize()
                .padding(start = hPadDp, top = topDp, end = hPadDp, bottom = bottomDp),
            textStyle = TextStyle(
                color = inkColor,
                fontSize = fontSizeSp,
                lineHeight = lineHeightSp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            singleLine = false,
            cursorBrush = SolidColor(inkColor),
        )
    }
}

/**
 * Draws the chosen template and colour over the whole canvas area, which the caller sizes to the
 * page card.
 */
@Composable
private fun TemplateBackground(
    template: BackgroundTemplate,
    templateColor: Int,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) { drawTextPageTemplate(template, templateColor) }
}

/**
 * A bottom sheet for page format, template and line colour. Every choice is sent to the view model
 * immediately, and the chips read their selection back from it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PageSettingsSheet(
    vm: TextEditorViewModel,
    onDismiss: () -> Unit
) {
    ModalBottomSheet(onDismissRequest = { onDismiss() }) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp)) {
            Text("Seiteneinstellungen", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(16.dp))
            Text("Seitenformat", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // One chip for every PageSizeFormat entry, labelled with the enum name. A chip is
                // selected when it equals the model's current format.
                PageSizeFormat.entries.forEach { fmt ->
                    FilterChip(selected = vm.pageSize == fmt, onClick = { vm.applyPageSize(fmt) }, label = { Text(fmt.name) })
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("Linien & Punkte", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            // 1 Reihe mit horizontalem Scroll, damit auf jedem Bildschirm alle Optionen erreichbar sind.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Five templates can be picked here. IMAGE is not offered, although the model may
                // still hold it.
                SheetTemplateChip(label = "Leer", value = BackgroundTemplate.NONE, current = vm.template, onClick = { vm.applyTemplate(it) })
                SheetTemplateChip(label = "Linien", value = BackgroundTemplate.RULED, current = vm.template, onClick = { vm.applyTemplate(it) })
                SheetTemplateChip(label = "Schreibblock", value = BackgroundTemplate.BLOCK, current = vm.template, onClick = { vm.applyTemplate(it) })
                SheetTemplateChip(label = "Karo", value = BackgroundTemplate.GRID, current = vm.template, onClick = { vm.applyTemplate(it) })
                SheetTemplateChip(label = "Punkte", value = BackgroundTemplate.DOTS, current = vm.template, onClick = { vm.applyTemplate(it) })
            }
            // The colour row is hidden for NONE and IMAGE, and shown for every template that draws
            // lines or dots.
            if (vm.template != BackgroundTemplate.NONE && vm.template != BackgroundTemplate.IMAGE) {
                Spacer(Modifier.height(16.dp))
                Text("Linienfarbe", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Six fixed ARGB colours. Long.toInt keeps the low 32 bits, so each becomes a
                    // negative Int with full alpha. Selection uses exact equality, so a stored
                    // colour outside this list marks no swatch.
                    listOf(0xFFA8C3F0.toInt(), 0xFFB0BEC5.toInt(), 0xFFCE93D8.toInt(),
                           0xFFA5D6A7.toInt(), 0xFFEF9A9A.toInt(), 0xFFFFCC80.toInt()
                    ).forEach { col ->
                        val sel = vm.templateColor == col
                        // The selected swatch gets a 3 dp primary-colour ring and the others a 1
                        // dp outline. Tapping reapplies the current template with the new colour.
                        Box(
                            Modifier.size(26.dp)
                                .border(if (sel) 3.dp else 1.dp, if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, CircleShape)
                                .background(Color(col), CircleShape)
                                .clickable(onClick = { vm.applyTemplate(vm.template, col) })
                        )
                    }
                }
            }
        }
    }
}

/**
 * A filter chip bound to one template value. It is selected when that value is current, and it
 * passes the value back on click.
 */
@Composable
private fun SheetTemplateChip(
    label: String,
    value: BackgroundTemplate,
    current: BackgroundTemplate,
    onClick: (BackgroundTemplate) -> Unit
) {
    FilterChip(selected = current == value, onClick = { onClick(value) }, label = { Text(label) })
}
