/*
 * Robolectric Compose tests that open NotebookScreen in a wide activity and drive its canvas
 * through shared test helpers. They then check both the in-memory page document and what the
 * repository has saved. RuleChain makes savesSettle the outer rule, so it starts before the
 * activity and finishes after it. open() enables finger drawing, composes the screen and waits for
 * the first page label before any input. The drags use canvas pixel coordinates, and the
 * assertions read document coordinates.
 */
package com.brironor.app.ui.notebook

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.brironor.app.NotesApp
import com.brironor.app.data.ServerClient
import com.brironor.app.model.BackgroundTemplate
import com.brironor.app.model.StrokeTool
import com.brironor.app.ui.settle
import com.brironor.app.ui.canvas
import com.brironor.app.ui.drag
import com.brironor.app.ui.redPdf
import com.brironor.app.ui.savesSettle
import com.brironor.app.ui.waitFor
import com.brironor.app.util.AppPrefs
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h900dp")
class NotebookScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(savesSettle).around(rule)
    private val repo get() = NotesApp.repo

    /**
     * The default argument creates a fresh notebook named Heft on each call; passing an id opens
     * an existing one, such as a PDF notebook.
     */
    private fun open(id: String = runBlocking { repo.createNotebook("Heft") }.id): String {
        // Set before setContent, so the screen sees it from its first composition.
        AppPrefs.setFingerPenEnabled(NotesApp.appContext, true)
        rule.setContent { NotebookScreen(noteId = id, onBack = {}) }
        rule.waitFor("S. 1")
        return id
    }

    private val doc get() = rule.canvas.document
    /**
     * Reads the repository, so it reflects only what has actually been written.
     */
    private fun saved(id: String) = runBlocking { repo.loadNotebook(id) }.notebook
    /**
     * A horizontal stroke from x 100 to 300 at height y, drawn through three points.
     */
    private fun line(y: Float = 100f) = rule.canvas.drag(100f to y, 200f to y, 300f to y)

    /** The toolbar's icon-only buttons, in order: pen, marker, eraser, hand, shapes, text, icons. */
    private fun tool(index: Int) = rule.onAllNodes(SemanticsMatcher("icon-only button") {
        // Keeps clickable nodes that have neither text nor a content description, so labelled
        // controls such as Rückgängig or "+ Seite" do not shift the indexes.
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    })[index].performClick()

    @Test
    fun g1_drawHighlightEraseShapesTextAndIconsOnAPage() {
        val id = open()
        line(100f)
        tool(1); line(200f)
        // A diagonal drag with the shapes tool gives a pen stroke shaped as RECT.
        tool(4); rule.canvas.drag(100f to 300f, 200f to 350f, 300f to 400f)
        // A vertical eraser pass at x 200 from y 50 to 150 crosses only the pen line at y 100,
        // leaving the highlighter and the rectangle.
        tool(2); rule.canvas.drag(200f to 50f, 200f to 100f, 200f to 150f)
        // Tapping with the text tool opens a dialog; Einfügen then places the typed text.
        tool(5); rule.canvas.drag(400f to 100f)
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Notiz")
        rule.onNodeWithText("Einfügen").performClick()
        tool(6); rule.canvas.drag(400f to 300f)
        // The hand tool pans instead of drawing, so this drag adds no stroke.
        tool(3); line(500f)
        assertEquals(listOf(StrokeTool.HIGHLIGHTER to null, StrokeTool.PEN to "RECT"), doc.strokes.map { it.tool to it.shape?.name })
        assertEquals("Notiz" to "📝", doc.textItems.single().text to doc.iconItems.single().glyph)
        // Waits until the saved copy has the icon, which shows that saving has caught up.
        rule.settle { saved(id).pages[0].document.iconItems.size == 1 }
    }

    @Test
    fun g2_pageRailAddDuplicateDeleteSelectAndHide() {
        val id = open()
        line()
        rule.onNodeWithText("+ Seite").performClick()
        rule.onNodeWithText("Kariert").performClick()
        // The new grid page becomes the current page and starts empty.
        assertEquals(BackgroundTemplate.GRID to 0, doc.template to doc.strokes.size)
        // The copy is inserted after page 1, which gives S. 1 (original), S. 2 (copy) and S. 3
        // (grid).
        pageMenu(0, "Duplizieren")
        assertEquals(1, doc.strokes.size) // the copy of page 1 is now page 2
        // Index 2 is the grid page, so the saved strokes per page end up as [1, 1].
        pageMenu(2, "Löschen")
        rule.onNodeWithText("S. 1").performClick()
        rule.settle { saved(id).pages.map { it.document.strokes.size } == listOf(1, 1) }
        assertTrue(rule.onAllNodesWithText("S. 3").fetchSemanticsNodes().isEmpty())
        // Hides the page rail, so every "S. n" label disappears.
        rule.onNodeWithContentDescription("Seiten").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("S. 1").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun g3_undoRedoZoomAndFit() {
        open()
        line()
        // The horizontal span of the first stroke in document coordinates.
        val before = doc.strokes[0].let { it.points.last().x - it.points[0].x }
        rule.onNodeWithContentDescription("Rückgängig").performClick()
        assertTrue(doc.strokes.isEmpty())
        rule.onNodeWithContentDescription("Wiederholen").performClick()
        rule.onNodeWithContentDescription("Zoom +").performClick()
        line(300f)
        // One zoom step must shrink the span the same drag covers by 1.25: a span of 200 becomes
        // 160, within 0.5.
        assertEquals(before / 1.25f, doc.strokes[1].let { it.points.last().x - it.points[0].x }, 0.5f)
        rule.onNodeWithContentDescription("Zoom −").performClick()
        rule.onNodeWithContentDescription("Einpassen").performClick()
        val w = rule.canvas.width.toFloat()
        // After fitting, a drag across the full canvas width must reach at least as far as both
        // earlier strokes in document x.
        rule.canvas.drag(1f to 300f, w / 2 to 300f, w - 1 to 300f)
        val xs = doc.strokes.take(2).flatMap { it.points }.map { it.x }
        assertTrue(doc.strokes.last().points.let { it[0].x <= xs.min() && it.last().x >= xs.max() })
    }

    @Test
    fun g4_exportPagePngAndNotebookPdfToTheShareSheet() {
        open()
        line()
        addBlankPage()
        val pdf = ByteArrayOutputStream()
        // The shadow resolver sends writes to this URI into pdf, so the exported bytes can be
        // parsed.
        shadowOf(NotesApp.appContext.contentResolver).registerOutputStream(Uri.parse("content://media/external/file/1"), pdf)
        rule.onNodeWithContentDescription("PDF").performClick()
        assertEquals("application/pdf", shared().type)
        // Two pages: the drawn page and the blank one.
        assertEquals(2, Loader.loadPDF(pdf.toByteArray()).numberOfPages)
        rule.onNodeWithText("S. 1").performClick()
        // The PNG export of page 1 is expected at the next media URI.
        rule.onNodeWithContentDescription("PNG").performClick()
        assertEquals("image/png" to Uri.parse("content://media/external/file/2"), shared().let { it.type to it.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) })
    }

    /** The file handed to the share sheet's chooser. */
    private fun shared(): Intent {
        // Waits for any started activity, pops it, requires a chooser and returns the intent it
        // wraps; the !! fails when there is none.
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun g5_shareTheNotebookAsALink() {
        val id = open()
        line()
        rule.onNodeWithContentDescription("Teilen").performClick()
        rule.settle { rule.onAllNodesWithText("Notiz teilen").fetchSemanticsNodes().isNotEmpty() }
        // Sharing stores a server id in the notebook's meta; the !! fails if none was assigned.
        val serverId = runBlocking { repo.loadNotebook(id) }.meta.collabId!!
        rule.onNodeWithText("https://notes.example/n/$serverId").assertExists()
        // Fetches what the server holds for that id and checks it contains the notebook's single
        // page.
        val shared = JSONObject(runBlocking { ServerClient().fetchNoteData(serverId) }.documentJson)
        assertEquals(1, shared.getJSONObject("notebook").getJSONArray("pages").length())
    }

    @Test
    fun pageAddedAfterAPdfPageIsNotClampedToIt() {
        // A two-page PDF written to the cache directory, imported as a notebook.
        val pdf = redPdf(NotesApp.appContext.cacheDir, pages = 2)
        val id = runBlocking { repo.createPdfNotebook("Skript", null, Uri.fromFile(pdf)) }!!.id
        open(id)
        // A blank page added after PDF page 2 becomes index 2 and is unbounded; deleting it
        // returns to PDF page 2, which is bounded; a duplicate of that PDF page stays bounded too.
        assertTrue(rule.canvas.boundedToPage)
        addBlankPage()
        assertFalse(rule.canvas.boundedToPage)
        pageMenu(2, "Löschen")
        assertTrue(rule.canvas.boundedToPage) // back on the PDF page before it
        addBlankPage()
        pageMenu(1, "Duplizieren")
        assertTrue(rule.canvas.boundedToPage)
    }

    private fun addBlankPage() { rule.onNodeWithText("+ Seite").performClick(); rule.onNodeWithText("Leer").performClick() }
    private fun pageMenu(page: Int, item: String) {
        // The Seitenmenü buttons are indexed in rail order, one per page.
        rule.onAllNodesWithContentDescription("Seitenmenü")[page].performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun lastEditsAreSavedWhenTheScreenIsCleared() {
        val id = open()
        line()
        // ViewModelStore.clear() runs onCleared on the screen's view models, and the pending
        // stroke must still reach the repository.
        rule.activity.viewModelStore.clear()
        rule.settle { saved(id).pages[0].document.strokes.size == 1 }
    }
}
