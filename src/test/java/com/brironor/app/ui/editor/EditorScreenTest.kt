/*
 * Drives EditorScreen on a wide, tall Robolectric screen. Toolbar actions go through Compose test
 * actions, and raw MotionEvents go to the InfiniteCanvasView the screen hosts. Results are checked
 * in the canvas document in memory or in the note the repository reads back. Every test starts
 * with open, which sets the finger-drawing preference, creates a note and waits for the toolbar.
 * Tools are picked by their visible labels and their options by long press, and sizes are set
 * through the first slider's SetProgress action. The rule chain wraps the Compose rule in
 * savesSettle, so saves made when the activity closes finish before the next test, and some tests
 * swap in other screens through the shown state.
 */
package com.brironor.app.ui.editor

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.AnnotatedString
import androidx.test.espresso.Espresso
import com.brironor.app.NotesApp
import com.brironor.app.data.ServerClient
import com.brironor.app.model.BackgroundTemplate
import com.brironor.app.model.ShapeKind
import com.brironor.app.model.StrokeTool
import com.brironor.app.ui.canvas
import com.brironor.app.ui.drag
import com.brironor.app.ui.redPdf
import com.brironor.app.ui.savesSettle
import com.brironor.app.ui.settle
import com.brironor.app.ui.share.ShareScreen
import com.brironor.app.ui.shares.ShareManagerScreen
import com.brironor.app.ui.waitFor
import com.brironor.app.util.AppPrefs
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class EditorScreenTest {
    /**
     * Not annotated as a rule itself: it runs only inside the chain below, which makes savesSettle
     * the outer rule that waits after the Compose rule has torn the activity down.
     */
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(savesSettle).around(rule)
    private val repo get() = NotesApp.repo
    private var backPressed = false
    /** What the activity shows instead of the editor, once a test leaves it. */
    private var shown: (@Composable () -> Unit)? by mutableStateOf(null)

    /** Opens a new canvas note the way Root does; finger drawing as the setting says. */
    private fun open(finger: Boolean = true): String {
        AppPrefs.setFingerPenEnabled(NotesApp.appContext, finger)
        val id = runBlocking { repo.createNote("Skizze") }.id
        // Reading shown inside the content means a later assignment to it replaces the editor
        // without another setContent call.
        rule.setContent { (shown ?: { EditorScreen(noteId = id, onBack = { backPressed = true }) })() }
        // The Stift tool label appearing is taken as the sign that the editor has loaded the note.
        rule.waitFor("Stift")
        return id
    }

    /**
     * The live document of the canvas, read afresh on each access, as opposed to the saved copy.
     */
    private val doc get() = rule.canvas.document
    private fun saved(id: String) = runBlocking { repo.loadDocument(id) }
    /**
     * Three touch points along a horizontal line at y, from x 100 to 300, which gives a 200 px
     * stroke in screen coordinates.
     */
    private fun line(y: Float = 100f, stylus: Boolean = false) = rule.canvas.drag(100f to y, 200f to y, 300f to y, stylus = stylus)
    private fun longPress(label: String) = rule.onNodeWithText(label).performTouchInput { longClick() }
    private fun click(label: String) = rule.onNodeWithText(label).performClick()
    /**
     * Only the first node with a SetProgress action is set; in the table options that node is the
     * rows slider.
     */
    private fun slider(value: Float) = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
        .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    @Test
    fun f1_openRenameAutosaveAndSaveOnBack() {
        val id = open()
        rule.onNodeWithText("Skizze").performTextReplacement("Plan")
        rule.canvas.drag(100f to 100f, 150f to 120f, 200f to 160f)
        // The stroke is saved by autosave and comes back with its points and colour.
        rule.settle { saved(id).doc.strokes.size == 1 }
        val stroke = saved(id).doc.strokes.single()
        // Points are compared as x,y pairs only, leaving pressure aside, and the colour must be
        // the one a stroke gets when no colour is chosen.
        assertEquals(doc.strokes.single().points.map { it.x to it.y } to 0xFF111111.toInt(), stroke.points.map { it.x to it.y } to stroke.color)
        rule.onNodeWithContentDescription("Zurück").performClick()
        assertTrue(backPressed)
        // The new title is checked in the saved metadata after going back.
        rule.settle { saved(id).meta.title == "Plan" }
    }

    @Test
    fun f2_penAndHighlighterWithOptions_fingerFollowsSetting() {
        open(finger = false)
        line()
        assertTrue(doc.strokes.isEmpty()) // a finger pans unless the setting allows drawing
        longPress("Stift"); rule.onNodeWithContentDescription("Blau").performClick(); slider(8f)
        line(stylus = true)
        longPress("Marker"); rule.onNodeWithContentDescription("Rot").performClick()
        line(200f, stylus = true)
        // The highlighter stores the chosen red with alpha 0x66 and keeps its width of 14, while
        // the pen takes width 8 from its slider, so each tool keeps its own options.
        assertEquals(listOf(Triple(StrokeTool.PEN, 0xFF1E88E5.toInt(), 8f), Triple(StrokeTool.HIGHLIGHTER, 0x66E53935, 14f)),
            doc.strokes.map { Triple(it.tool, it.color, it.baseWidth) })
    }

    @Test
    fun f3_eraserAndStylusButtonErase_undoBringsStrokeBack() {
        open()
        line()
        line(300f)
        click("Radierer")
        // The eraser sweeps down along x 200 from y 50 to 150, crossing the line at y 100 but not
        // the one at y 300, so one stroke remains.
        rule.canvas.drag(200f to 50f, 200f to 100f, 200f to 150f)
        assertEquals(1, doc.strokes.size)
        click("Stift")
        // With the pen selected, holding the stylus primary button erases instead of drawing; this
        // sweep crosses the line at y 300.
        rule.canvas.drag(200f to 250f, 200f to 300f, 200f to 350f, stylus = true, buttons = MotionEvent.BUTTON_STYLUS_PRIMARY)
        assertTrue(doc.strokes.isEmpty())
        click("Rückgängig")
        // A single undo brings back only the stroke that the button erased.
        assertEquals(1, doc.strokes.size)
        // A sweep through the middle of a table, and through the letters above a text's baseline
        // (by stylus: a finger right after the stylus counts as a palm).
        click("Tabelle"); rule.canvas.drag(400f to 300f, 600f to 400f, 800f to 500f, stylus = true)
        click("Text"); rule.canvas.drag(500f to 200f, stylus = true) // size 24, its baseline at 200
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Hallo")
        click("Einfügen")
        click("Radierer") // size 22
        // Sweeps through the table at x 600, between its corners at x 400 and 800 and inside its y
        // range of 300 to 500.
        rule.canvas.drag(600f to 360f, 600f to 400f, 600f to 440f, stylus = true)
        // At y 183, 17 units above the baseline at 200, the sweep passes through the letters of
        // size-24 text.
        rule.canvas.drag(480f to 183f, 530f to 183f, 580f to 183f, stylus = true)
        // Both sweeps remove whole items, not only strokes.
        assertTrue(doc.tableItems.isEmpty() && doc.textItems.isEmpty())
    }

    @Test
    fun f4_shapesTakeTheChosenKind() {
        open()
        longPress("Formen"); click("Oval")
        rule.canvas.drag(100f to 100f, 200f to 150f, 300f to 200f)
        val shape = doc.strokes.single()
        // The oval keeps exactly two points, however many move events the drag produced.
        assertEquals(ShapeKind.OVAL to 2, shape.shape to shape.points.size)
    }

    @Test
    fun f5_lassoSelectMoveAndDelete() {
        open()
        rule.canvas.drag(150f to 150f, 200f to 150f, 250f to 150f)
        click("Auswahl")
        // The loop encloses the stroke at y 150, which selects it.
        rule.canvas.drag(100f to 100f, 300f to 100f, 300f to 200f, 100f to 200f, 100f to 100f, 101f to 101f)
        val x0 = doc.strokes.single().points[0].x
        // A drag that starts on the selection moves it, so the stroke's first point ends up
        // further right.
        rule.canvas.drag(200f to 150f, 250f to 150f, 300f to 150f)
        assertTrue(doc.strokes.single().points[0].x > x0)
        click("Auswahl löschen")
        assertTrue(doc.strokes.isEmpty())
        click("Rückgängig"); click("Rückgängig") // the deletion, then the move
        assertEquals(x0, doc.strokes.single().points[0].x)
    }

    @Test
    fun f6_panZoomAndFit() {
        open()
        // Draws the standard line and returns its length in document units, so the length shrinks
        // as the zoom grows.
        fun length(): Float { line(); return doc.strokes.last().let { it.points.last().x - it.points[0].x } }
        val before = length()
        click("Zoom +")
        // Zoom + scales by 1.25: if the 200 px line spans 200 units at first, it spans 160
        // afterwards.
        assertEquals(before / 1.25f, length(), 0.5f)
        click("Zoom −")
        assertEquals(before, length(), 0.5f)
        val x0 = doc.strokes[0].points[0].x
        click("Hand")
        // Panning 100 px to the right, half of the 200 px line, makes the same screen x map 100
        // units lower, so the next line starts at x0 - before / 2.
        rule.canvas.drag(100f to 300f, 150f to 300f, 200f to 300f) // half a line to the right
        click("Stift"); line()
        assertEquals(x0 - before / 2, doc.strokes.last().points[0].x, 0.5f)
        click("Einpassen")
        val w = rule.canvas.width.toFloat()
        // After fitting, a line across the full view width must reach past every earlier point on
        // both sides, which shows that all content lies inside the view.
        rule.canvas.drag(1f to 300f, w / 2 to 300f, w - 1 to 300f)
        val all = doc.strokes.dropLast(1).flatMap { it.points }.map { it.x }
        assertTrue(doc.strokes.last().points.let { it[0].x < all.min() && it.last().x > all.max() })
        // A lone text is fitted around its letters, which stand above its baseline at y 0.
        doc.strokes.clear(); rule.canvas.addTextItem(0f, 0f, "Titel", 100f, 0)
        click("Einpassen")
        val h = rule.canvas.height / 2f
        rule.canvas.drag(w / 2 - 1 to h, w / 2 to h, w / 2 + 1 to h)
        // A point in the middle of the fitted view lies above y 0, so the fit is centred on the
        // letters and not on the anchor.
        assertTrue(doc.strokes.last().points[0].y < 0f)
    }

    @Test
    fun f7_textIconTableFormulaAndGraph() {
        open()
        click("Text"); rule.canvas.drag(100f to 100f)
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Hallo")
        click("Einfügen")
        longPress("Icons"); click("⭐"); rule.canvas.drag(300f to 100f)
        longPress("Tabelle"); slider(5f) // the first slider sets the rows
        // After the rows slider is set, this drag yields a table of 5 rows with 4 columns left at
        // their default.
        rule.canvas.drag(100f to 300f, 200f to 350f, 300f to 400f)
        // Formula and graph are stored as text items, so their texts join the list in the order
        // they were placed.
        click("Formel"); rule.canvas.drag(500f to 100f)
        longPress("Graph")
        // The graph's expression is edited in its options before the graph is placed.
        rule.onNodeWithText("sin(x)").performTextReplacement("cos(x)")
        rule.canvas.drag(500f to 300f)
        assertEquals(listOf("Hallo", "x^2 + y^2 = r^2", "cos(x)"), doc.textItems.map { it.text })
        assertEquals("⭐", doc.iconItems.single().glyph)
        assertEquals(5 to 4, doc.tableItems.single().let { it.rows to it.cols })
    }

    @Test
    fun tableDraggedUpOrLeftKeepsItsStartCorner() {
        open()
        click("Tabelle")
        rule.canvas.drag(300f to 300f, 350f to 350f, 400f to 400f)
        // The second drag runs up and to the left from the same start corner.
        rule.canvas.drag(300f to 300f, 250f to 250f, 200f to 200f)
        val (down, up) = doc.tableItems
        // The upward table ends at its start corner: its x plus w equals the downward table's x,
        // and both tables have the same size.
        assertEquals(down.x, up.x + up.w, 0.01f)
        assertEquals(down.w to down.h, up.w to up.h)
    }

    @Test
    fun f8_undoRedoButtonsFollowTheHistory() {
        open()
        // With an empty history, undo starts disabled.
        rule.onNodeWithText("Rückgängig").assertIsNotEnabled()
        line()
        rule.onNodeWithText("Rückgängig").assertIsEnabled().performClick()
        assertTrue(doc.strokes.isEmpty())
        rule.onNodeWithText("Wiederholen").assertIsEnabled().performClick()
        assertEquals(1, doc.strokes.size)
        // After the only step has been redone, redo is disabled again.
        rule.onNodeWithText("Wiederholen").assertIsNotEnabled()
    }

    @Test
    fun f9_backgroundTemplatePaperImagePdfAndRemove() {
        val id = open()
        click("Hintergrund"); click("Kariert")
        click("Hintergrund"); rule.onNodeWithContentDescription("Creme").performClick()
        // Choosing a paper colour keeps the grid template.
        assertEquals(BackgroundTemplate.GRID to 0xFFFFF8E1.toInt(), doc.template to doc.backgroundColor)
        val dir = NotesApp.appContext.cacheDir
        // A 400 × 300 PNG; as background it becomes 825 high, which is its height scaled to a
        // width of 1100 (300 × 1100 / 400 = 825).
        val png = File(dir, "bild.png").also { ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", it) }
        pick("Bild wählen…", "image/*", png)
        rule.waitUntil(5_000) { doc.backgroundImagePath != null }
        assertEquals(BackgroundTemplate.IMAGE to 825f, doc.template to doc.backgroundImageHeight)
        // The image is drawn opaque, also after a frame that ended with a translucent marker line.
        click("Marker"); line()
        val alphas = mutableListOf<Int>()
        // A canvas that records the paint alpha of each scaled bitmap draw instead of drawing it.
        val probe = object : Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) { alphas += paint!!.alpha }
        }
        // Two frames are drawn, the second after a frame that ended with the translucent marker,
        // so the background paint must be back at full alpha each time.
        repeat(2) { rule.canvas.draw(probe) }
        assertEquals(listOf(255, 255), alphas)
        pick("PDF-Seite wählen…", "application/pdf", redPdf(dir))
        rule.waitUntil(5_000) { doc.backgroundImageHeight == 550f } // a 200 × 100 pt page, 1100 wide
        // Pixel 10,10 of the background must be the red fill, which shows that the PDF page
        // content itself was rendered.
        assertEquals(0xFFFF0000.toInt(), doc.backgroundImage!!.getPixel(10, 10))
        click("Hintergrund"); click("Hintergrund entfernen")
        assertNull(doc.backgroundImagePath)
        // Removing the background also deletes its files from the note folder, asynchronously,
        // hence the wait.
        rule.waitUntil(5_000) { File(NotesApp.appContext.filesDir, "notes/$id").listFiles()!!.none { it.name.startsWith("background") } }
    }

    /** Opens the picker from the background menu and answers it with [file]. */
    private fun pick(item: String, mime: String, file: File) {
        click("Hintergrund"); click(item)
        // The picker request is taken from the shadow's queue and answered with a file uri, as a
        // document picker would return it.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to mime, request.intent.action to request.intent.type)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun f10_exportTxtAndMarkdownToDownloads() {
        open()
        rule.canvas.addTextItem(10f, 10f, "Einkaufsliste", 24f, 0)
        val resolver = shadowOf(NotesApp.appContext.contentResolver)
        // Output streams are registered for the uris that the first two download inserts receive,
        // so the exported bytes can be read back.
        val (txt, md) = List(2) { ByteArrayOutputStream().also { out -> resolver.registerOutputStream(Uri.parse("content://media/external/downloads/${it + 1}"), out) } }
        click("TXT")
        rule.waitFor("Exportiert: content://media/external/downloads/1")
        click("Markdown")
        // Markdown puts the title as a heading and each text item as its own paragraph.
        rule.waitUntil(5_000) { md.toString() == "# Skizze\n\nEinkaufsliste\n\n" }
        assertTrue(txt.toString().startsWith("Skizze\n======\n\nEinkaufsliste"))
        // Both exports go to the same relative folder under Download, each named after the note
        // title with its file extension.
        assertEquals(listOf("Skizze.txt/Download/BriroNor", "Skizze.md/Download/BriroNor"),
            resolver.insertStatements.map { it.contentValues.run { getAsString("_display_name") + "/" + getAsString("relative_path") } })
    }

    @Test
    fun f11_shareLinkUploadsThenUpdates_dialogCopiesSharesAndMails() {
        val id = open()
        line()
        click("Teilen")
        rule.settle { rule.onAllNodesWithText("Notiz teilen").fetchSemanticsNodes().isNotEmpty() }
        // The first share stores the server id on the note as collabId.
        val serverId = saved(id).meta.collabId!!
        val link = "https://share.example/n/$serverId"
        rule.onNodeWithText(link).assertExists()
        // Each share is added to the share history in the preferences.
        assertEquals(listOf(serverId), AppPrefs.getShares(NotesApp.appContext).map { it.first })
        rule.onNodeWithText("Link kopieren").performClick()
        val clipboard = NotesApp.appContext.getSystemService(ClipboardManager::class.java)
        assertEquals(link, clipboard!!.primaryClip!!.getItemAt(0).text)
        rule.onNode(hasText("Teilen") and hasAnyAncestor(isDialog())).performClick()
        // Teilen in the dialog opens a chooser, whose wrapped intent carries the link as text.
        val chooser = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(link, chooser.getStringExtra(Intent.EXTRA_TEXT))
        // SetText replaces whatever the field holds with the address.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
            .performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("anna@example.org")) }
        rule.onNodeWithText("Senden").performClick()
        rule.waitFor("E-Mail wurde gesendet.")
        val mail = File(System.getProperty("brironor.stub.data")!!, "mailbox.jsonl").readLines().last()
        assertTrue("anna@example.org" in mail && serverId in mail)
        // Shared again, the same link carries the new content.
        Espresso.pressBack()
        line(300f)
        click("Teilen")
        // Each stroke serialises one baseWidth key, so splitting into 3 parts means the server
        // copy now holds both strokes.
        rule.settle { runBlocking { ServerClient().fetchNoteData(serverId) }.documentJson.split("baseWidth").size == 3 }
        assertEquals(serverId, saved(id).meta.collabId)
        // The share history now holds the note twice; both share lists show both entries.
        rule.settle { AppPrefs.getShares(NotesApp.appContext).map { it.first } == listOf(serverId, serverId) }
        // Each list screen is swapped in through shown and must list the note's title twice, once
        // per history entry.
        for (list in listOf<@Composable () -> Unit>({ ShareScreen(onBack = {}) }, { ShareManagerScreen(onBack = {}) })) {
            shown = list
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Skizze").fetchSemanticsNodes().size == 2 }
        }
    }

    @Test
    fun f12_presentationLaserAndCollaborationLabel() {
        open()
        click("Präsentation")
        rule.canvas.drag(120f to 80f, 130f to 90f)
        // The controller holds the presentation and laser state checked below.
        val c = rule.canvas.controller
        assertTrue(c.presentationMode)
        assertTrue(doc.strokes.isEmpty()) // the laser points, nothing is drawn
        // The laser point follows the last touch of the drag.
        assertEquals(130f to 90f, c.laserX to c.laserY)
        click("Präsentation beenden")
        assertFalse(c.presentationMode)
        click("Live")
        rule.waitFor("Verbinde…")
        click("Live beenden")
        // Ending the live session removes the connecting label.
        assertTrue(rule.onAllNodesWithText("Verbinde…").fetchSemanticsNodes().isEmpty())
    }
}
