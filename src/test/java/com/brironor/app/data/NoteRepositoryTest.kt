package com.brironor.app.data

import com.brironor.app.NotesApp
import com.brironor.app.model.BackgroundTemplate
import com.brironor.app.model.NoteDocument
import com.brironor.app.model.NotebookDocument
import com.brironor.app.model.NotebookPage
import com.brironor.app.model.PageSizeFormat
import com.brironor.app.model.SortDirection
import com.brironor.app.model.SortOption
import com.brironor.app.model.StrokePoint
import com.brironor.app.model.StrokeTool
import com.brironor.app.model.TableItem
import com.brironor.app.model.TextDocument
import com.brironor.app.model.VectorStroke
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoteRepositoryTest {
    private val repo get() = NotesApp.repo

    @Test
    fun foldersGetUniqueNamesMoveRefusesCycleAndDeleteMovesNotesUp() = runBlocking {
        val a = repo.createFolder("Schule")
        assertEquals("Schule (2)", repo.createFolder("Schule").name)
        val b = repo.createFolder("Mathe", a.id)
        repo.moveFolder(a.id, b.id)
        assertNull(repo.getFolder(a.id)!!.parentId)
        val note = repo.createNote("Aufgabe", b.id)
        repo.deleteFolder(b.id)
        assertNull(repo.getFolder(b.id))
        assertEquals(a.id, repo.listNotes().single { it.id == note.id }.folderId)
    }

    @Test
    fun notesOfEachTypeAreCreatedRenamedDuplicatedAndFavoured() = runBlocking {
        val canvas = repo.createNote("Leinwand")
        val book = repo.createNotebook("Heft")
        val text = repo.createTextNote("Brief")
        assertEquals(listOf("canvas", "notebook", "text"), listOf(canvas, book, text).map { repo.noteType(it.id) })
        repo.renameNote(text.id, "Antwort")
        val copy = repo.duplicateNote(text.id)!!
        assertEquals("Antwort (Kopie)", copy.title)
        repo.toggleFavorite(canvas.id)
        assertEquals(listOf(canvas.id), repo.getFavoriteNotes().map { it.id })
        assertTrue(repo.searchAll("antw").map { it.id }.containsAll(listOf(text.id, copy.id)))
    }

    @Test
    fun trashRestoresDeletesAndCleansOldEntries() = runBlocking {
        val keep = repo.createNote("Bleibt")
        val old = repo.createNote("Alt")
        val gone = repo.createNote("Weg")
        listOf(keep, old, gone).forEach { repo.moveToTrash(it.id) }
        assertTrue(repo.listNotes().isEmpty())
        repo.restoreFromTrash(keep.id)
        assertEquals(listOf(keep.id), repo.listNotes().map { it.id })
        assertTrue(repo.permanentlyDelete(gone.id))
        // a trashed note last changed 31 days ago
        val meta = File(NotesApp.appContext.filesDir, "trash/${old.id}/note.json")
        val json = JSONObject(meta.readText())
        json.getJSONObject("meta").put("updatedAt", System.currentTimeMillis() - 31L * 24 * 3600 * 1000)
        meta.writeText(json.toString())
        val fresh = repo.createNote("Neu").also { repo.moveToTrash(it.id) }
        assertEquals(1, repo.autoCleanTrash(30))
        assertEquals(listOf(fresh.id), repo.listTrash().map { it.id })
    }

    @Test
    fun sortByNameIgnoresCaseAndDirection() = runBlocking {
        val notes = listOf("Zebra", "apfel", "Birne").map { repo.createNote(it) }
        assertEquals(listOf("apfel", "Birne", "Zebra"), repo.sortNotes(notes, SortOption.NAME, SortDirection.ASC).map { it.title })
        assertEquals("Zebra", repo.sortNotes(notes, SortOption.NAME, SortDirection.DESC).first().title)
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

    @Test
    fun importedPayloadBecomesCanvasNotebookOrTextNote() = runBlocking {
        val canvasJson = Serialization.documentToJson(NoteDocument().apply { template = BackgroundTemplate.DOTS }).toString()
        val nbJson = JSONObject().put("notebook", Serialization.notebookToJson(NotebookDocument(mutableListOf(NotebookPage(), NotebookPage())))).toString()
        val textJson = Serialization.textDocumentToJson(TextDocument(pages = mutableListOf("Hallo"))).toString()
        val canvas = repo.createNoteFromJson("A", canvasJson, "c1")
        val nb = repo.createNoteFromJson("B", nbJson)
        val text = repo.createNoteFromJson("C", textJson)
        assertEquals(BackgroundTemplate.DOTS, repo.loadDocument(canvas.id).doc.template)
        assertEquals("c1", canvas.collabId)
        assertEquals(2, repo.loadNotebook(nb.id).notebook.pages.size)
        assertEquals(listOf("Hallo"), repo.loadTextDocument(text.id).doc.pages)
        assertEquals(listOf("canvas", "notebook", "text"), listOf(canvas, nb, text).map { repo.noteType(it.id) })
    }

    @Test
    fun withoutServerTheClientReportsFailureInsteadOfCrashing() = runBlocking {
        // the stand-in server knows no such note, so the fetch fails as documented
        assertFalse(runCatching { ServerClient().fetchNoteData("gibt-es-nicht") }.isSuccess)
        assertNull(ServerClient().resolveShortId("zzzzzzz"))
    }
}
