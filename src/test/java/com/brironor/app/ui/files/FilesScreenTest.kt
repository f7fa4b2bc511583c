/*
 * Robolectric Compose tests that drive FilesScreen against the shared NotesApp repository. Each
 * test seeds folders and notes with blocking repository calls, shows the screen, and then checks
 * both what is drawn and what the repository holds afterwards. The screen gets its current folder
 * from the test's folderId state and reports folder changes through a callback, so navigation is
 * checked by reading that field. The opened and openedNotebook fields record which item the screen
 * asked to open. The screen loads and writes asynchronously, so most steps are followed by a poll
 * of up to fifteen seconds.
 */
package com.brironor.app.ui.files

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.brironor.app.NotesApp
import com.brironor.app.model.FolderColor
import com.brironor.app.util.AppPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class FilesScreenTest {
    @get:Rule val rule = createComposeRule()
    private val repo get() = NotesApp.repo
    /**
     * Compose state, so a write from the screen's callback recomposes FilesScreen with the new
     * folder; a plain var would leave the screen showing the old folder.
     */
    private var folderId by mutableStateOf<String?>(null)
    /**
     * These stay null until the screen calls its first callback (notes) or its second callback
     * (notebooks) with an id.
     */
    private var opened: String? = null
    private var openedNotebook: String? = null

    /** FilesScreen as Root calls it, with Root's current folder handed over and kept. */
    private fun show() = rule.setContent { FilesScreen({ opened = it }, { openedNotebook = it }, {}, folderId, { folderId = it }) }
    /** A note file that is being written reads as not yet. */
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); runCatching(done).getOrDefault(false) }
    /**
     * Matches whole texts only, because onAllNodesWithText defaults to exact matching; "Plan
     * (Kopie)" does not satisfy a wait for "Plan".
     */
    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Runs a suspend repository call to completion on the test thread, so setup and checks see
     * finished writes; in `repo { repo.x() }` the inner repo is the property.
     */
    private fun <T> repo(block: suspend () -> T) = runBlocking { block() }
    /**
     * Finds the "Mehr" button whose parent also carries the row's text, then picks the menu entry;
     * onNode fails if two rows share that text.
     */
    private fun menu(row: String, item: String) {
        rule.onNode(hasContentDescription("Mehr") and hasParent(hasText(row))).performClick()
        rule.onNodeWithText(item).performClick()
    }
    /**
     * Expects exactly one text field inside an open dialog and fails when there is none.
     */
    private val dialogField get() = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
    /**
     * The top edge in root coordinates, used to compare the vertical order of items.
     */
    private fun top(node: SemanticsNodeInteraction) = node.getUnclippedBoundsInRoot().top

    @Test
    fun browsesHandedOverFolderAndBreadcrumbs() {
        val school = repo { repo.createFolder("Schule") }
        val maths = repo { repo.createFolder("Mathe", school.id) }
        repo { repo.createNote("Bruch", maths.id); repo.createNote("Brief") }
        // Set before show(), so the screen starts inside Mathe: Bruch is listed, and Brief, which
        // sits at the root, is not.
        folderId = maths.id
        show()
        waitForText("Bruch")
        rule.onNodeWithText("Brief").assertDoesNotExist()
        // Here Schule can only appear as a breadcrumb, because the screen lists the contents of
        // Mathe.
        waitForText("Schule")
        rule.onNodeWithText("Schule").performClick() // breadcrumb
        waitFor { rule.onAllNodesWithText("Mathe").fetchSemanticsNodes().size == 1 } // the row, no longer a breadcrumb
        assertEquals(school.id, folderId)
        rule.onNodeWithText("Mathe").performClick() // folder row
        waitForText("Bruch")
        assertEquals(maths.id, folderId)
        // The root breadcrumb; clicking it hands null back, so the root's note Brief appears.
        rule.onNodeWithText("Meine Dateien").performClick()
        waitForText("Brief")
        assertNull(folderId)
    }

    @Test
    fun searchFiltersTheCurrentFolder() {
        repo { repo.createFolder("Briefe"); repo.createFolder("Schule"); repo.createNote("Brief an Oma"); repo.createNote("Einkauf") }
        show()
        waitForText("Einkauf")
        // The search field is the only text field on screen, which single-node lookup requires.
        rule.onNode(hasSetTextAction()).performTextInput("brief")
        // Lowercase "brief" has to match "Briefe" and "Brief an Oma", so the filter ignores case;
        // Einkauf and Schule must drop out.
        waitFor { rule.onAllNodesWithText("Einkauf").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Schule").assertDoesNotExist()
        rule.onNodeWithText("Briefe").assertExists()
        rule.onNodeWithText("Brief an Oma").assertExists()
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun startsWithTheSettingsViewAndSortThenSwitches() {
        AppPrefs.setViewMode(NotesApp.appContext, "grid")
        AppPrefs.setSortOption(NotesApp.appContext, "name")
        AppPrefs.setSortDirection(NotesApp.appContext, "asc")
        // The mixed case makes the order check meaningful: ascending by name must give apfel,
        // Birne, Zebra, whereas a plain code-point sort would put the uppercase names before
        // apfel.
        repo { listOf("Zebra", "apfel", "Birne").forEach { repo.createNote(it) } }
        show()
        waitForText("Zebra")
        rule.onNodeWithContentDescription("Listenansicht").assertExists() // grid is shown
        val (a, b, z) = listOf("apfel", "Birne", "Zebra").map { top(rule.onNodeWithText(it)) }
        assertTrue(a < b && b < z)
        rule.onNodeWithContentDescription("Sortieren").performClick()
        // After switching to descending, Zebra must sit above apfel.
        rule.onNodeWithText("Absteigend").performClick()
        rule.waitForIdle()
        assertTrue(top(rule.onNodeWithText("Zebra")) < top(rule.onNodeWithText("apfel")))
        // The button offers the other view, so after the switch it reads Rasteransicht.
        rule.onNodeWithContentDescription("Listenansicht").performClick()
        rule.onNodeWithContentDescription("Rasteransicht").assertExists()
    }

    @Test
    fun createsEachKindInTheCurrentFolderAndOpensNotes() {
        val school = repo { repo.createFolder("Schule") }
        folderId = school.id
        show()
        rule.onNodeWithContentDescription("Neu").performClick()
        rule.onNodeWithText("Neuer Ordner").performClick()
        dialogField.performTextInput("Physik")
        rule.onNodeWithText("OK").performClick()
        waitForText("Physik")
        // The new folder's parent must be the folder the screen was showing, not the root.
        assertEquals(school.id, repo { repo.listFolders() }.single { it.name == "Physik" }.parentId)
        rule.onNodeWithContentDescription("Neu").performClick()
        rule.onNodeWithText("Neues Notizbuch").performClick()
        dialogField.performTextInput("Heft")
        rule.onNodeWithText("OK").performClick()
        // A new notebook is reported through the second callback, with the name typed into the
        // dialog.
        waitFor { openedNotebook != null }
        listOf("Neue Notiz" to "canvas", "Neues Dokument" to "text").forEach { (entry, type) ->
            opened = null
            rule.onNodeWithContentDescription("Neu").performClick()
            rule.onNodeWithText(entry).performClick()
            waitFor { opened != null }
            assertEquals(type, repo { repo.noteType(opened!!) })
        }
        val notes = repo { repo.listNotes() }
        // Both lists are sorted so the check ignores listing order; it also proves exactly three
        // notes exist, one of each kind.
        assertEquals(listOf("notebook", "canvas", "text").sorted(), notes.map { it.type }.sorted())
        assertTrue(notes.all { it.folderId == school.id })
        assertEquals("Heft", notes.single { it.id == openedNotebook }.title)
    }

    @Test
    fun folderRenameColourFavouriteMoveAndDeleteAfterConfirming() {
        val school = repo { repo.createFolder("Schule") }
        val archive = repo { repo.createFolder("Archiv") }
        val note = repo { repo.createNote("Bruch", school.id) }
        show()
        waitForText("Schule")
        menu("Schule", "Umbenennen")
        dialogField.performTextReplacement("Uni")
        rule.onNodeWithText("OK").performClick()
        waitForText("Uni")
        // each change is awaited: they all rewrite the one folder list
        val folder = { repo { repo.getFolder(school.id) }!! }
        menu("Uni", "Farbe")
        // The colour swatch is found by its label used as content description.
        rule.onNodeWithContentDescription(FolderColor.GREEN.label).performClick()
        waitFor { folder().color == FolderColor.GREEN.argb }
        menu("Uni", "Zu Favoriten")
        waitFor { folder().isFavorite }
        menu("Uni", "Verschieben")
        // Restricted to the dialog, because the Archiv row behind it carries the same text.
        rule.onNode(hasText("Archiv") and hasAnyAncestor(isDialog())).performClick()
        waitFor { rule.onAllNodesWithText("Uni").fetchSemanticsNodes().isEmpty() }
        // The rename, colour and favourite all survive the move into Archiv.
        assertEquals(listOf("Uni", FolderColor.GREEN.argb, true, archive.id), folder().run { listOf(name, color, isFavorite, parentId) })
        rule.onNodeWithText("Archiv").performClick()
        waitForText("Uni")
        menu("Uni", "Löschen")
        rule.onNodeWithText("Ordner löschen?").assertExists()
        assertTrue(repo { repo.getFolder(school.id) } != null) // nothing happens before the confirmation
        // Löschen is both the menu entry and the confirm button, so the match is limited to the
        // dialog.
        rule.onNode(hasText("Löschen") and hasAnyAncestor(isDialog())).performClick()
        waitForText("Bruch") // its note moved up into Archiv
        assertNull(repo { repo.getFolder(school.id) })
        // The note is reparented to Archiv, which was the deleted folder's parent.
        assertEquals(archive.id, repo { repo.listNotes() }.single { it.id == note.id }.folderId)
    }

    @Test
    fun noteOpenRenameDuplicateFavouriteMoveDragAndTrashAfterConfirming() {
        val archive = repo { repo.createFolder("Archiv") }
        val book = repo { repo.createNotebook("Heft") }
        val sketch = repo { repo.createNote("Skizze") }
        show()
        waitForText("Heft")
        rule.onNodeWithText("Heft").performClick()
        rule.onNodeWithText("Skizze").performClick()
        // A notebook opens through the second callback and a plain note through the first.
        assertEquals(book.id to sketch.id, openedNotebook to opened)
        menu("Skizze", "Umbenennen")
        dialogField.performTextReplacement("Plan")
        rule.onNodeWithText("OK").performClick()
        waitForText("Plan")
        menu("Plan", "Duplizieren")
        waitForText("Plan (Kopie)")
        // Exact matching on "Plan" keeps this menu off the "Plan (Kopie)" row.
        menu("Plan", "Zu Favoriten")
        // Only the original becomes a favourite; the copy is not affected.
        waitFor { repo { repo.getFavoriteNotes() }.map { it.id } == listOf(sketch.id) }
        menu("Plan", "Verschieben")
        rule.onNode(hasText("Archiv") and hasAnyAncestor(isDialog())).performClick()
        waitFor { rule.onAllNodesWithText("Plan").fetchSemanticsNodes().isEmpty() }
        // The rename and the favourite both stay on the moved note, which now lives in Archiv.
        with(repo { repo.listNotes() }.single { it.id == sketch.id }) { assertEquals(Triple("Plan", true, archive.id), Triple(title, isFavorite, folderId)) }
        // drag "Heft" after a long press onto the folder
        val target = rule.onNodeWithText("Archiv").getUnclippedBoundsInRoot()
        val from = rule.onNodeWithText("Heft").getUnclippedBoundsInRoot()
        rule.onNodeWithText("Heft").performTouchInput {
            // Presses Heft's centre and holds it 1000 ms so the long press registers, then moves
            // by the difference of the two vertical centres converted from dp to px; for example,
            // centres at 300 dp and 100 dp give a move of -200 dp, ending on Archiv.
            down(center); advanceEventTime(1000); moveBy(Offset(0f, ((target.top + target.bottom) / 2 - (from.top + from.bottom) / 2).toPx())); up()
        }
        waitFor { repo { repo.listNotes() }.single { it.id == book.id }.folderId == archive.id }
        // to the trash only after confirming
        menu("Plan (Kopie)", "In den Papierkorb")
        // Cancelling the confirmation leaves the trash empty.
        rule.onNodeWithText("Abbrechen").performClick()
        rule.waitForIdle()
        assertTrue(repo { repo.listTrash() }.isEmpty())
        menu("Plan (Kopie)", "In den Papierkorb")
        // In this dialog the confirm button is labelled Verschieben.
        rule.onNodeWithText("Verschieben").performClick()
        waitFor { repo { repo.listTrash() }.map { it.title } == listOf("Plan (Kopie)") }
    }

    @Test
    fun exportsANoteAsPdfAndSaysSo() {
        repo { repo.createTextNote("Brief") }
        show()
        waitForText("Brief")
        menu("Brief", "Als PDF exportieren")
        // The message names the file after the note's title with a .pdf suffix.
        waitForText("PDF gespeichert: Brief.pdf")
    }

    @Test
    fun notesShowTheirThumbnails() {
        repo { repo.createNote("Skizze"); repo.createTextNote("Brief") }
        show()
        waitFor { rule.onAllNodes(hasContentDescription("Vorschau")).fetchSemanticsNodes().size == 2 }
        // The same node carries both the title and the Vorschau description, so the preview is
        // merged into the note's own row.
        rule.onNode(hasText("Skizze") and hasContentDescription("Vorschau")).assertExists()
    }
}
