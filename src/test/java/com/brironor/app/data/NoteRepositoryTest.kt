/*
 * Exercises the app-wide repository from NotesApp through suspend calls wrapped in runBlocking
 * under Robolectric. One test covers folder naming, moves and deletion. The other saves a canvas
 * note, a notebook and a text note, then loads each one back. Every assertion reads results back
 * through the same repository, so it checks what was persisted rather than the objects passed in.
 */
package com.brironor.app.data

import com.brironor.app.NotesApp
import com.brironor.app.model.BackgroundTemplate
import com.brironor.app.model.NoteDocument
import com.brironor.app.model.NotebookDocument
import com.brironor.app.model.NotebookPage
import com.brironor.app.model.PageSizeFormat
import com.brironor.app.model.StrokePoint
import com.brironor.app.model.StrokeTool
import com.brironor.app.model.TableItem
import com.brironor.app.model.TextDocument
import com.brironor.app.model.VectorStroke
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoteRepositoryTest {
    /**
     * A getter rather than a stored value, so each access reads NotesApp.repo as it stands for the
     * running test.
     */
    private val repo get() = NotesApp.repo

    @Test
    fun foldersGetUniqueNamesMoveRefusesCycleAndDeleteMovesNotesUp() = runBlocking {
        val a = repo.createFolder("Schule")
        // A second folder named Schule at the same level comes back with the suffix (2), so
        // sibling names stay unique.
        assertEquals("Schule (2)", repo.createFolder("Schule").name)
        val b = repo.createFolder("Mathe", a.id)
        // Moving a into its own child b would form a cycle; the next assertion expects a to stay
        // at the top level with no parent.
        repo.moveFolder(a.id, b.id)
        assertNull(repo.getFolder(a.id)!!.parentId)
        val note = repo.createNote("Aufgabe", b.id)
        // Deleting b keeps the note that was inside it: the note moves up to a, the folder that
        // held b.
        repo.deleteFolder(b.id)
        assertNull(repo.getFolder(b.id))
        assertEquals(a.id, repo.listNotes().single { it.id == note.id }.folderId)
    }

    @Test
    fun documentsOfEachTypeSurviveSaveAndReload() = runBlocking {
        val meta = repo.createNote("Skizze")
        val doc = NoteDocument().apply {
            template = BackgroundTemplate.GRID
            strokes += VectorStroke(1, StrokeTool.PEN, 0xFF000000.toInt(), 4f, mutableListOf(StrokePoint(1f, 2f, 0.5f), StrokePoint(30f, 40f, 1f)))
            tableItems += TableItem(2, 10f, 20f, 300f, 200f, 4, 5, lineWidth = 3f)
        }
        repo.saveNote(meta, doc, null)
        val back = repo.loadDocument(meta.id).doc
        assertEquals(BackgroundTemplate.GRID, back.template)
        assertEquals(40f, back.strokes.single().points[1].y)
        with(back.tableItems.single()) { assertEquals(listOf(10f, 20f, 300f, 200f, 3f), listOf(x, y, w, h, lineWidth)); assertEquals(5, cols) }

        val nbMeta = repo.createNotebook("Heft")
        repo.saveNotebook(nbMeta, NotebookDocument(mutableListOf(NotebookPage(), NotebookPage(pageSize = PageSizeFormat.A5)), PageSizeFormat.A5))
        assertEquals(PageSizeFormat.A5, repo.loadNotebook(nbMeta.id).notebook.pages[1].pageSize)

        val textMeta = repo.createTextNote("Text")
        repo.saveTextNote(textMeta, TextDocument(PageSizeFormat.A3, pages = mutableListOf("eins", "zwei")))
        val text = repo.loadTextDocument(textMeta.id).doc
        assertEquals(PageSizeFormat.A3 to listOf("eins", "zwei"), text.pageSize to text.pages)
    }
}
