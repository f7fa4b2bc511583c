/*
 * Stores notes, folders, trash entries and short-link records as plain files under the app's
 * private files directory, and every suspend operation runs its disk work on the IO dispatcher.
 * Each note lives in its own directory. Its note.json holds a "meta" object plus one content key
 * ("document", "notebook" or "textDocument"), and it sits next to a PNG thumbnail and any
 * background images referenced by relative name. Folders are a single JSON array: each folder
 * mutator reads the whole array, edits it and writes it back, and notes point at folders only
 * through meta.folderId. Create paths write note.json, render and store the thumbnail, then write
 * note.json again so the stored meta records hasThumbnail. Trash holds whole note directories
 * moved out of the notes root under the same id, and restoring moves them back.
 */
package com.brironor.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import com.brironor.app.canvas.ThumbnailRenderer
import com.brironor.app.model.BackgroundTemplate
import com.brironor.app.model.BreadcrumbItem
import com.brironor.app.model.Folder
import com.brironor.app.model.NoteDocument
import com.brironor.app.model.NoteMeta
import com.brironor.app.model.NotebookDocument
import com.brironor.app.model.NotebookPage
import com.brironor.app.model.PageSizeFormat
import com.brironor.app.model.SortDirection
import com.brironor.app.model.SortOption
import com.brironor.app.model.TextDocument
import com.brironor.app.util.TextExport
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * File-based note storage.
 * Each note is a directory under filesDir/notes/<id>/ containing:
 *   - note.json   (meta + document, JSON)
 *   - thumbnail.png (rendered preview)
 * Trash keeps the same layout under filesDir/trash/.
 */
class NoteRepository(private val context: Context) {

    /**
     * Root for live note directories; readMetas treats every child that holds a note.json as a
     * note.
     */
    private val notesRoot = File(context.filesDir, "notes")
    /**
     * Same layout as notesRoot; moveToTrash and restoreFromTrash move a directory between the two
     * roots without changing its id.
     */
    private val trashRoot = File(context.filesDir, "trash")
    /**
     * One JSON array with every folder; note membership is not stored here but in each note's
     * meta.folderId.
     */
    private val foldersFile = File(context.filesDir, "folders.json")

    /**
     * The id is used directly as the directory name, so one id maps to at most one directory per
     * root.
     */
    private fun noteDir(root: File, id: String) = File(root, id)
    /**
     * Holds both meta and content; the meta-only helpers below replace just the "meta" key and
     * write the other keys back unchanged.
     */
    private fun metaFile(dir: File) = File(dir, "note.json")
    private fun thumbFile(dir: File) = File(dir, "thumbnail.png")

    // MARK: - List

    suspend fun listNotes(): List<NoteMeta> = withContext(Dispatchers.IO) {
        // Newest first, because readMetas sorts by updatedAt descending; unreadable entries are
        // dropped silently.
        readMetas(notesRoot)
    }

    suspend fun listFolders(): List<Folder> = withContext(Dispatchers.IO) {
        // A missing array file means no folders have been created yet, not an error.
        if (!foldersFile.exists()) return@withContext emptyList()
        // Any failure reading or parsing the whole array yields an empty list, while a single
        // entry that fails to deserialize falls back to the minimal Folder below.
        runCatching {
            val arr = JSONArray(foldersFile.readText())
            buildList {
                for (i in 0 until arr.length()) {
                    // Array elements that are not objects are skipped.
                    val o = arr.optJSONObject(i) ?: continue
                    add(try {
                        Serialization.folderFromJson(o)
                    } catch (e: Exception) {
                        // Keeps the folder listed with id, name (default "Ordner") and createdAt
                        // when full deserialization throws; its other fields take Folder's
                        // constructor defaults.
                        Folder(id = o.optString("id", ""), name = o.optString("name", "Ordner"),
                            createdAt = o.optLong("createdAt", 0))
                    })
                }
            }
        }.getOrDefault(emptyList()).sortedWith(ListedFolderNameComparator())
    }

    /**
     * Overwrites the whole array, so callers must pass the complete list; any folder left out of
     * it is gone.
     */
    private fun writeFolders(folders: List<Folder>) {
        val arr = JSONArray().apply { folders.forEach { put(Serialization.folderToJson(it)) } }
        foldersFile.writeText(arr.toString())
    }

    suspend fun createFolder(name: String, parentId: String? = null): Folder =
        withContext(Dispatchers.IO) {
            // The current list is read first so the new folder is appended instead of replacing
            // the stored folders.
            val existing = listFolders()
            // uniquify
            val base = name.ifBlank { "Neuer Ordner" }
            // Appends " (2)", " (3)" and so on until no sibling under the same parent has that
            // name. With "Plans" and "Plans (2)" already present, the result is "Plans (3)".
            // Folders with the same name under other parents don't count.
            var n = base; var i = 2
            while (existing.any { it.parentId == parentId && it.name == n }) { n = "$base ($i)"; i++ }
            val now = System.currentTimeMillis()
            val f = Folder(id = UUID.randomUUID().toString(), name = n, parentId = parentId,
                createdAt = now, updatedAt = now)
            // Appended at the end; listFolders sorts on the next read, so the order of the stored
            // array does not matter to callers.
            writeFolders(existing + f)
            f
        }

    suspend fun renameFolder(id: String, name: String) = withContext(Dispatchers.IO) {
        val list = listFolders()
        // An unknown id changes nothing, but the array is still rewritten, now in listFolders'
        // sorted order.
        writeFolders(list.map { if (it.id == id) it.copy(name = name, updatedAt = System.currentTimeMillis()) else it })
    }

    suspend fun setFolderColor(id: String, color: Int) = withContext(Dispatchers.IO) {
        val list = listFolders()
        // The raw Int is stored as given; sortFolders' TYPE option orders folders by this value.
        writeFolders(list.map { if (it.id == id) it.copy(color = color, updatedAt = System.currentTimeMillis()) else it })
    }

    suspend fun setFolderFavorite(id: String, favorite: Boolean) = withContext(Dispatchers.IO) {
        val list = listFolders()
        // This flag is what getFavoriteFolders filters on.
        writeFolders(list.map { if (it.id == id) it.copy(isFavorite = favorite, updatedAt = System.currentTimeMillis()) else it })
    }

    suspend fun moveFolder(folderId: String, newParentId: String?) = withContext(Dispatchers.IO) {
        val list = listFolders()
        // Guard: parent must not be self or own descendant
        if (newParentId != null) {
            // Walks upward from the proposed parent. If the chain reaches the folder being moved,
            // the move would form a cycle, so the method returns without writing. Example: with A
            // > B > C, moving A under C visits C, then B, then A, and returns.
            var cur = list.firstOrNull { it.id == newParentId }
            while (cur != null) {
                if (cur.id == folderId) return@withContext
                cur = cur.parentId?.let { p -> list.firstOrNull { it.id == p } }
            }
        }
        // A null newParentId moves the folder to root; the guard above does not run in that case.
        writeFolders(list.map {
            if (it.id == folderId) it.copy(parentId = newParentId, updatedAt = System.currentTimeMillis()) else it
        })
    }

    /** Delete folder and all descendants; files in those folders get moved to parent. */
    suspend fun deleteFolder(id: String) = withContext(Dispatchers.IO) {
        val folders = listFolders()
        // Collect affected folder ids
        val toDelete = mutableSetOf<String?>()
        // Recursive depth-first collection of the target, its children, their children and so on.
        fun collect(fid: String) {
            toDelete.add(fid)
            folders.filter { it.parentId == fid }.forEach { collect(it.id) }
        }
        collect(id)
        // Rewrite folders list
        writeFolders(folders.filterNot { it.id in toDelete })
        // Reassign notes
        val parentOfDeleted = folders.firstOrNull { it.id == id }?.parentId
        // Only live notes are scanned. Each affected meta is rewritten with the content kept and
        // updatedAt left as it was.
        listNotes().forEach { n ->
            if (n.folderId in toDelete) {
                n.folderId = parentOfDeleted
                rewriteMetaKeepingContent(noteDir(notesRoot, n.id), n)
            }
        }
    }

    suspend fun getFolder(id: String): Folder? = withContext(Dispatchers.IO) {
        listFolders().firstOrNull { it.id == id }
    }

    /**
     * Walks up the parent chain to produce the folder path.
     * Root first.
     */
    suspend fun getFolderPath(folderId: String?): List<Folder> = withContext(Dispatchers.IO) {
        val all = listFolders()
        val path = mutableListOf<Folder>()
        // An id that matches no folder gives an empty path, so breadcrumbs then contain only the
        // root crumb.
        var cur = all.firstOrNull { it.id == folderId }
        while (cur != null) {
            path.add(cur)
            // Each step climbs one parent; a parentId that names no existing folder ends the walk
            // there.
            cur = cur.parentId?.let { p -> all.firstOrNull { it.id == p } }
        }
        // The path is collected leaf first, so reversing it puts the top-level folder first and
        // the requested folder last.
        path.reversed()
    }

    /** Direct child folders of a given parent. null = root. */
    fun getChildFolders(all: List<Folder>, parentId: String?): List<Folder> =
        all.filter { it.parentId == parentId }.sortedWith(ChildFolderNameComparator())

    /** Breadcrumb path from root to the given folder. */
    suspend fun getBreadcrumbs(folderId: String?): List<BreadcrumbItem> = withContext(Dispatchers.IO) {
        val path = getFolderPath(folderId)
        // The root crumb always comes first with a null id, followed by one crumb per folder on
        // the path.
        val crumbs = mutableListOf(BreadcrumbItem(null, "Meine Dateien"))
        path.forEach { crumbs.add(BreadcrumbItem(it.id, it.name)) }
        crumbs
    }

    /** Files directly inside a folder (null = root). */
    suspend fun listFilesInFolder(folderId: String?, query: String? = null): List<NoteMeta> =
        withContext(Dispatchers.IO) {
            val notes = listNotes()
            // Keeps only direct members, so notes in subfolders are excluded. A null or blank
            // query skips the title filter; otherwise matching is a case-insensitive substring
            // test on the title.
            notes.filter { it.folderId == folderId }
                .filter { query.isNullOrBlank() || it.title.contains(query, true) }
        }

    /** All descendant folder ids (inclusive). */
    suspend fun getSubFolderIdsRecursive(folderId: String?): Set<String> = withContext(Dispatchers.IO) {
        val all = listFolders()
        val result = mutableSetOf<String>()
        fun dfs(parentId: String) {
            all.filter { it.parentId == parentId }.forEach {
                result.add(it.id)
                dfs(it.id)
            }
        }
        // A null id returns an empty set rather than the whole tree; otherwise the starting id is
        // included along with every descendant.
        if (folderId != null) {
            result.add(folderId)
            dfs(folderId)
        }
        result
    }

    /** All favorite notes across the whole library. */
    suspend fun getFavoriteNotes(): List<NoteMeta> = withContext(Dispatchers.IO) {
        // Scans only the live notes root, so favorites sitting in the trash are not returned.
        readMetas(notesRoot).filter { it.isFavorite }
            .sortedByDescending { it.updatedAt }
    }

    /** All favorite folders. */
    suspend fun getFavoriteFolders(): List<Folder> = withContext(Dispatchers.IO) {
        listFolders().filter { it.isFavorite }
    }

    /** Recently modified notes */
    suspend fun getRecentNotes(limit: Int = 20): List<NoteMeta> = withContext(Dispatchers.IO) {
        // Newest first. A limit larger than the note count returns all notes, and take throws on a
        // negative limit.
        readMetas(notesRoot).sortedByDescending { it.updatedAt }.take(limit)
    }

    /** Global search across notes */
    suspend fun searchAll(query: String): List<NoteMeta> = withContext(Dispatchers.IO) {
        // Trimmed and lowercased once; a blank query returns nothing instead of matching every
        // note.
        val q = query.trim().lowercase()
        if (q.isEmpty()) return@withContext emptyList()
        listNotes().filter { n ->
            n.title.lowercase().contains(q)
        }.sortedByDescending { it.updatedAt }
    }

    /** Global search across folders */
    suspend fun searchFolders(query: String): List<Folder> = withContext(Dispatchers.IO) {
        // Unlike searchAll, a blank query is not short-circuited: it becomes "", which every name
        // contains, so all folders are returned.
        val q = query.trim().lowercase()
        listFolders().filter { it.name.lowercase().contains(q) }
    }

    /** Toggle favorite on a note */
    suspend fun toggleFavorite(id: String) = withContext(Dispatchers.IO) {
        val dir = noteDir(notesRoot, id)
        // An id with no directory is a no-op, so a trashed or deleted note is not recreated.
        if (!dir.exists()) return@withContext
        val f = metaFile(dir)
        // A directory without note.json still gets one: the meta is rebuilt from an object holding
        // only the id, with its other fields at whatever defaults noteMetaFromJson applies.
        val json = if (f.exists()) JSONObject(f.readText()) else JSONObject()
        val m = json.optJSONObject("meta") ?: JSONObject().apply {
            put("id", id)
        }
        val meta = Serialization.noteMetaFromJson(m)
        meta.isFavorite = !meta.isFavorite
        meta.updatedAt = System.currentTimeMillis()
        // Only "meta" is replaced; document, notebook or text content in the same object is
        // written back untouched.
        json.put("meta", Serialization.noteMetaToJson(meta))
        f.writeText(json.toString())
    }

    /** Set favorite state on a note */
    suspend fun setFavorite(id: String, favorite: Boolean) = withContext(Dispatchers.IO) {
        // Same read-modify-write as toggleFavorite, but with an explicit value, so repeated calls
        // leave the flag unchanged and only bump updatedAt.
        val dir = noteDir(notesRoot, id)
        if (dir.exists()) {
            val f = metaFile(dir)
            val json = if (f.exists()) JSONObject(f.readText()) else JSONObject()
            val m = json.optJSONObject("meta") ?: JSONObject().apply { put("id", id) }
            val meta = Serialization.noteMetaFromJson(m)
            meta.isFavorite = favorite
            meta.updatedAt = System.currentTimeMillis()
            json.put("meta", Serialization.noteMetaToJson(meta))
            f.writeText(json.toString())
            return@withContext
        }
    }

    /** Duplicate a note (copy the full directory with new id) */
    suspend fun duplicateNote(id: String): NoteMeta? = withContext(Dispatchers.IO) {
        val src = noteDir(notesRoot, id)
        if (!src.exists()) return@withContext null
        // Throws if the source directory has no note.json; a note.json without a meta object
        // returns null before anything is created.
        val srcJson = JSONObject(metaFile(src).readText())
        val m = srcJson.optJSONObject("meta") ?: return@withContext null
        val meta = Serialization.noteMetaFromJson(m)
        val newId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // The copy keeps the source's folderId and all other meta fields. Only the id, the title
        // suffix and both timestamps change.
        val newMeta = meta.copy(id = newId, title = meta.title + " (Kopie)", createdAt = now, updatedAt = now)
        val dst = noteDir(notesRoot, newId)
        dst.mkdirs()
        // Round-tripping through a string gives a separate JSONObject, so replacing its meta
        // leaves srcJson alone while every content key carries over.
        val newJson = JSONObject(srcJson.toString())
        newJson.put("meta", Serialization.noteMetaToJson(newMeta))
        // The copied files keep their names, so relative backgroundImagePath values in the copied
        // content still resolve inside the new directory.
        metaFile(dst).writeText(newJson.toString())
        // copy all other files (thumbnail, background images)
        src.listFiles()?.forEach { f ->
            if (f.name != "note.json") f.copyTo(File(dst, f.name), overwrite = true)
        }
        newMeta
    }

    /** Copy a note to a different folder. */
    suspend fun copyNoteToFolder(id: String, targetFolderId: String?): NoteMeta? = withContext(Dispatchers.IO) {
        // The copy is created in the source's folder first and then moved; the returned meta is
        // adjusted locally to show the target folder.
        val dup = duplicateNote(id) ?: return@withContext null
        moveNoteToFolder(dup.id, targetFolderId)
        dup.copy(folderId = targetFolderId)
    }

    /**
     * Replaces only "meta"; if note.json is missing, a file holding just the meta is created. It
     * never touches updatedAt itself, so callers decide whether to bump it.
     */
    private fun rewriteMetaKeepingContent(dir: File, meta: NoteMeta) {
        val f = metaFile(dir)
        val json = if (f.exists()) JSONObject(f.readText()) else JSONObject()
        json.put("meta", Serialization.noteMetaToJson(meta))
        f.writeText(json.toString())
    }

    /** Move a note into a different folder (or root if folderId=null). Keeps content, updates meta only. */
    suspend fun moveNoteToFolder(noteId: String, folderId: String?) = withContext(Dispatchers.IO) {
        val dir = noteDir(notesRoot, noteId)
        if (!dir.exists()) return@withContext
        // Throws if note.json is missing even when the directory exists; a missing meta object
        // falls back to the id plus the default title.
        val json = JSONObject(metaFile(dir).readText())
        val m = json.optJSONObject("meta") ?: JSONObject().apply { put("id", noteId); put("title", "Notiz") }
        val meta = Serialization.noteMetaFromJson(m)
        // A null folderId puts the note at root.
        meta.folderId = folderId
        meta.updatedAt = System.currentTimeMillis()
        rewriteMetaKeepingContent(dir, meta)
    }

    suspend fun listTrash(): List<NoteMeta> = withContext(Dispatchers.IO) {
        readMetas(trashRoot)
    }

    /**
     * Shared by note and trash listing; a missing root returns an empty list.
     */
    private fun readMetas(root: File): List<NoteMeta> {
        if (!root.exists()) return emptyList()
        val list = mutableListOf<NoteMeta>()
        // Children that are not note directories have no note.json inside and are skipped, as are
        // files whose JSON or meta fails to parse.
        root.listFiles()?.forEach { dir ->
            val f = metaFile(dir)
            if (f.exists()) {
                try {
                    list.add(readMetaFromFile(f))
                } catch (e: Exception) {
                }
            }
        }
        return list.sortedByDescending { it.updatedAt }
    }

    private fun readMetaFromFile(f: File): NoteMeta {
        val json = JSONObject(f.readText())
        // getJSONObject throws when "meta" is absent; readMetas and autoCleanTrash treat that as
        // an unreadable entry.
        return Serialization.noteMetaFromJson(json.getJSONObject("meta"))
    }

    // MARK: - Create

    /** Create a drawing (canvas) note. Quick canvas note. */
    suspend fun createNote(title: String, folderId: String? = null): NoteMeta =
        withContext(Dispatchers.IO) {
            // Random UUIDs double as directory names, so a new note never reuses an existing
            // directory in practice.
            val id = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()
            val meta = NoteMeta(
                id = id, title = title,
                createdAt = now, updatedAt = now,
                folderId = folderId, type = "canvas"
            )
            val doc = NoteDocument()
            val dir = noteDir(notesRoot, id)
            dir.mkdirs()
            // The first write puts the note on disk with hasThumbnail still false before rendering
            // starts. The second write, after the PNG is stored, records hasThumbnail = true.
            writeNoteFile(dir, meta, doc)
            val thumb = ThumbnailRenderer.render(doc, 480)
            thumbFile(dir).writeBytes(bitmapToPngBytes(thumb))
            meta.hasThumbnail = true
            writeNoteFile(dir, meta, doc)
            meta
        }

    suspend fun createNotebook(title: String, folderId: String? = null, pageSize: PageSizeFormat = PageSizeFormat.A4): NoteMeta =
        withContext(Dispatchers.IO) {
            val id = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()
            val meta = NoteMeta(
                id = id, title = title,
                createdAt = now, updatedAt = now,
                folderId = folderId, type = "notebook", pageCount = 1
            )
            // Starts with exactly one blank page, which matches pageCount = 1 in the meta.
            val notebook = NotebookDocument(pages = mutableListOf(NotebookPage(document = NoteDocument())), pageSize = pageSize)
            val dir = noteDir(notesRoot, id)
            dir.mkdirs()
            writeNotebookFile(dir, meta, notebook)
            val thumb = ThumbnailRenderer.render(notebook.pages.first().document, 480)
            thumbFile(dir).writeBytes(bitmapToPngBytes(thumb))
            meta.hasThumbnail = true
            writeNotebookFile(dir, meta, notebook)
            meta
        }

    /** Create a note from a JSON payload: a text document, a notebook, or else a canvas document. */
    suspend fun createNoteFromJson(title: String, documentJson: String, collabId: String? = null, folderId: String? = null): NoteMeta =
        withContext(Dispatchers.IO) {
            // Malformed JSON yields null and falls through to a blank canvas note instead of
            // throwing.
            val json = runCatching { JSONObject(documentJson) }.getOrNull()

            // Text documents: a top-level "pages" array or an explicit type of "text".
            if (json != null && (json.has("pages") || json.optString("type", "") == "text")) {
                // The text document may be wrapped as {"textDocument": {...}}.
                val inner = json.optJSONObject("textDocument") ?: json
                // Parse failures in this branch and the notebook branch are not caught and reach
                // the caller; only the canvas path below falls back. A payload with both "pages"
                // and "notebook" is treated as text because this check runs first.
                return@withContext createTextNoteFromDoc(title, Serialization.textDocumentFromJson(inner), folderId, collabId)
            }

            // Notebook shape: {"notebook": {...}}, checked before the canvas path.
            if (json != null && json.has("notebook")) {
                // pageCount comes from the parsed notebook. An empty page list still produces a
                // note, with the thumbnail rendered from a blank document.
                val notebook = Serialization.notebookFromJson(json.getJSONObject("notebook"))
                val id = UUID.randomUUID().toString()
                val now = System.currentTimeMillis()
                val meta = NoteMeta(
                    id = id, title = title,
                    createdAt = now, updatedAt = now,
                    folderId = folderId, type = "notebook",
                    collabId = collabId, pageCount = notebook.pages.size
                )
                val dir = noteDir(notesRoot, id)
                dir.mkdirs()
                writeNotebookFile(dir, meta, notebook)
                val thumb = ThumbnailRenderer.render(notebook.pages.firstOrNull()?.document ?: NoteDocument(), 480)
                thumbFile(dir).writeBytes(bitmapToPngBytes(thumb))
                meta.hasThumbnail = true
                writeNotebookFile(dir, meta, notebook)
                return@withContext meta
            }

            val id = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()
            val meta = NoteMeta(
                id = id, title = title,
                createdAt = now, updatedAt = now,
                folderId = folderId, type = "canvas",
                collabId = collabId
            )
            // The whole object, not a nested "document" key, goes to documentFromJson. A parse
            // failure or null json gives a blank document.
            val doc = json?.let { runCatching { Serialization.documentFromJson(it) }.getOrNull() } ?: NoteDocument()
            val dir = noteDir(notesRoot, id)
            dir.mkdirs()
            writeNoteFile(dir, meta, doc)
            val thumb = ThumbnailRenderer.render(doc, 480)
            thumbFile(dir).writeBytes(bitmapToPngBytes(thumb))
            meta.hasThumbnail = true
            writeNoteFile(dir, meta, doc)
            meta
        }

    // MARK: - Text note API

    /** Create an empty text note. */
    suspend fun createTextNote(title: String, folderId: String? = null): NoteMeta = withContext(Dispatchers.IO) {
        // Wrapped in withContext because createTextNoteFromDoc blocks and has no dispatcher switch
        // of its own.
        createTextNoteFromDoc(title, TextDocument(), folderId)
    }

    /** Create a photo note from a bitmap. */
    suspend fun createPhotoNote(title: String, folderId: String? = null, bitmap: Bitmap): NoteMeta =
        withContext(Dispatchers.IO) {
            val id = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()
            val meta = NoteMeta(
                id = id, title = title,
                createdAt = now, updatedAt = now,
                folderId = folderId, type = "canvas"
            )
            val dir = noteDir(notesRoot, id)
            dir.mkdirs()
            // The bitmap is saved as PNG whatever its source, and the document refers to it only
            // by this relative name.
            val bgPath = "background.png"
            File(dir, bgPath).writeBytes(bitmapToPngBytes(bitmap))
            val doc = NoteDocument().apply {
                backgroundColor = Color.WHITE
                template = BackgroundTemplate.IMAGE
                backgroundImagePath = bgPath
                // The background dimensions are the bitmap's pixel size, whereas the PDF path
                // normalizes width to 1100.
                backgroundImageWidth = bitmap.width.toFloat()
                backgroundImageHeight = bitmap.height.toFloat()
                backgroundImageOffsetX = 0f
                backgroundImageOffsetY = 0f
            }
            writeNoteFile(dir, meta, doc)
            val thumb = ThumbnailRenderer.render(doc, 480)
            thumbFile(dir).writeBytes(bitmapToPngBytes(thumb))
            meta.hasThumbnail = true
            writeNoteFile(dir, meta, doc)
            meta
        }

    /** Create a PDF notebook: each page becomes a notebook page with the image as background. */
    suspend fun createPdfNotebook(title: String, folderId: String? = null, uri: Uri, maxPages: Int = 300): NoteMeta? = withContext(Dispatchers.IO) {
        runCatching {
            // openFileDescriptor may return null, in which case let is skipped and the result is
            // null; any exception inside runCatching also becomes null.
            context.contentResolver.openFileDescriptor(uri, "r")?.let { pfd ->
                val renderer = try { PdfRenderer(pfd) } catch (e: Exception) { pfd.close(); throw e }
                try {
                    // An empty PDF returns null before any note directory exists; the finally
                    // block still closes the renderer and the descriptor.
                    if (renderer.pageCount == 0) return@withContext null
                    val id = UUID.randomUUID().toString()
                    val now = System.currentTimeMillis()
                    val dir = noteDir(notesRoot, id)
                    dir.mkdirs()

                    val pages = mutableListOf<NotebookPage>()
                    var firstPageBmp: Bitmap? = null
                    // Pages beyond maxPages are dropped: with the default 300, a 450-page PDF
                    // yields 300 notebook pages.
                    val totalPages = renderer.pageCount.coerceAtMost(maxPages)

                    for (i in 0 until totalPages) {
                        val page = renderer.openPage(i)
                        // Render at 2x the page size
                        val renderScale = 2
                        // Example: a page reported as 612×792 renders into a 1224×1584 bitmap.
                        var bmp = Bitmap.createBitmap(page.width * renderScale, page.height * renderScale, Bitmap.Config.ARGB_8888)
                        // Filled white first so areas the page does not paint end up opaque white
                        // instead of transparent.
                        val canvas = Canvas(bmp).apply { drawColor(Color.WHITE) }
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        // PdfRenderer allows only one open page at a time, so each page is closed
                        // before the next iteration opens another.
                        page.close()
                        // scale down if > 3000px
                        if (bmp.width > 3000 || bmp.height > 3000) {
                            // Shrinks the bitmap so its longer side becomes 3000 px while keeping
                            // the aspect ratio: 4000×3000 gives f = 0.75 and a 3000×2250 result.
                            val f = 3000f / maxOf(bmp.width, bmp.height)
                            val scaled = Bitmap.createScaledBitmap(bmp, (bmp.width * f).toInt(), (bmp.height * f).toInt(), true)
                            bmp.recycle()
                            bmp = scaled
                        }
                        // save background image into note dir
                        val bgBytes = ByteArrayOutputStream().let { o ->
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, o); o.toByteArray()
                        }
                        // Names are index based (page_0.png, page_1.png, …) and each page's
                        // document references its own by relative name.
                        val bgName = "page_${i}.png"
                        File(dir, bgName).writeBytes(bgBytes)
                        // NoteDocument with image background
                        val maxSize = 1100f
                        // Page coordinates use a fixed width of 1100 with height following the
                        // image's aspect ratio. A 3000×2250 image gives a scale of about 0.367 and
                        // a height of 825; a 1224×1584 image gives about 0.899 and a height of
                        // about 1423.5.
                        val scale = maxSize / bmp.width.toFloat()
                        val doc = NoteDocument().apply {
                            backgroundColor = Color.WHITE
                            template = BackgroundTemplate.IMAGE
                            backgroundImagePath = bgName
                            backgroundImageWidth = maxSize
                            backgroundImageHeight = bmp.height * scale
                            backgroundImageOffsetX = 0f
                            backgroundImageOffsetY = 0f
                        }
                        pages.add(NotebookPage(template = BackgroundTemplate.IMAGE, document = doc))
                        // Only page 0's bitmap is kept for the thumbnail; every other page's
                        // bitmap is recycled right away, so at most two page bitmaps are alive at
                        // once.
                        if (i == 0) firstPageBmp = bmp else bmp.recycle()
                    }

                    val meta = NoteMeta(
                        id = id, title = title,
                        createdAt = now, updatedAt = now,
                        folderId = folderId, type = "notebook", pageCount = pages.size
                    )
                    val notebook = NotebookDocument(pages = pages.toMutableList(), pageSize = PageSizeFormat.A4)
                    // The first write persists every page before the thumbnail step.
                    writeNotebookFile(dir, meta, notebook)
                    // render thumbnail once
                    val bmpFirst = firstPageBmp
                    // Attaches the already decoded first page to its document in memory just
                    // before the thumbnail render.
                    if (bmpFirst != null) { notebook.pages.firstOrNull()?.document?.backgroundImage = bmpFirst }
                    val thumb = ThumbnailRenderer.render(notebook.pages.firstOrNull()?.document ?: NoteDocument(), 480)
                    thumbFile(dir).writeBytes(bitmapToPngBytes(thumb))
                    meta.hasThumbnail = true
                    // Recalculate fileSize
                    meta.fileSize = metaFile(dir).length()
                    // strip bitmaps before saving, rewrite with final fileSize
                    notebook.pages.forEach { it.document.backgroundImage = null }
                    // This write happens after backgroundImage has been cleared on every page. It
                    // stores hasThumbnail and the fileSize measured after the first write.
                    writeNotebookFile(dir, meta, notebook)
                    // Recycled only after both the thumbnail render and the final write have
                    // finished with it.
                    firstPageBmp?.recycle()
                    meta
                } finally {
                    // Runs on every exit, including the empty-PDF return and any exception, before
                    // runCatching turns failures into null.
                    renderer.close()
                    pfd.close()
                }
            }
        }.getOrNull()
    }

    /** Create a note from a template. */
    suspend fun createNoteFromTemplate(templateId: String, folderId: String? = null): NoteMeta = withContext(Dispatchers.IO) {
        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val meta = NoteMeta(
            id = id, title = "Notiz",
            createdAt = now, updatedAt = now,
            folderId = folderId, type = "canvas"
        )
        val doc = NoteDocument()
        // The name match ignores case; an unknown templateId leaves NoteDocument's default
        // template and raises no error.
        BackgroundTemplate.values().firstOrNull { it.name.equals(templateId, ignoreCase = true) }?.let { doc.template = it }
        val dir = noteDir(notesRoot, id)
        dir.mkdirs()
        writeNoteFile(dir, meta, doc)
        val thumb = ThumbnailRenderer.render(doc, 480)
        thumbFile(dir).writeBytes(bitmapToPngBytes(thumb))
        meta.hasThumbnail = true
        writeNoteFile(dir, meta, doc)
        meta
    }

    /**
     * Blocking helper; both callers already run it on Dispatchers.IO. It follows the same write,
     * thumbnail, rewrite sequence as the canvas creators, but the thumbnail comes from
     * TextExport.renderPageBitmap.
     */
    private fun createTextNoteFromDoc(title: String, doc: TextDocument, folderId: String? = null, collabId: String? = null): NoteMeta {
        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val meta = NoteMeta(
            id = id, title = title,
            createdAt = now, updatedAt = now,
            folderId = folderId, type = "text", collabId = collabId
        )
        val dir = noteDir(notesRoot, id)
        dir.mkdirs()
        writeTextNoteFile(dir, meta, doc)
        val thumb = TextExport.renderPageBitmap(doc, 0, 480)
        thumbFile(dir).writeBytes(bitmapToPngBytes(thumb))
        meta.hasThumbnail = true
        writeTextNoteFile(dir, meta, doc)
        return meta
    }

    /** Export a NoteDocument as .brironor JSON (v2 format). */
    suspend fun exportNoteJson(document: NoteDocument): String = withContext(Dispatchers.IO) {
        // Same "version" and "document" keys as a stored canvas note, but with no meta.
        JSONObject().apply {
            put("version", 2)
            put("document", Serialization.documentToJson(document))
        }.toString()
    }

    /** Export a NotebookDocument as .brironor JSON (v2 notebook format). */
    suspend fun exportNotebookJson(document: NotebookDocument): String = withContext(Dispatchers.IO) {
        // This {"version", "notebook"} shape is what createNoteFromJson's notebook branch
        // recognizes.
        JSONObject().apply {
            put("version", 2)
            put("notebook", Serialization.notebookToJson(document))
        }.toString()
    }

    // MARK: - Load

    suspend fun loadDocument(id: String): LoadedDocument = withContext(Dispatchers.IO) {
        val dir = noteDir(notesRoot, id)
        // Throws if the note has no note.json; a note.json without meta gets a fallback id and
        // title.
        val json = JSONObject(metaFile(dir).readText())
        val meta = Serialization.noteMetaFromJson(json.optJSONObject("meta") ?: JSONObject().apply {
            put("id", id); put("title", "Notiz")
        })
        // A notebook yields only its first page here. A note typed "notebook" that lacks the
        // "notebook" key goes through the flat "document" path below.
        if (meta.type == "notebook" && json.has("notebook")) {
            // Notebook: return first page document
            val nb = Serialization.notebookFromJson(json.getJSONObject("notebook"))
            val firstDoc = nb.pages.firstOrNull()?.document ?: NoteDocument()
            // load background image for page 1
            val bgPath = firstDoc.backgroundImagePath
            if (bgPath != null) {
                val bgFile = File(dir, bgPath)
                if (bgFile.exists()) {
                    // Decoded downsampled so that neither side exceeds 3000 px.
                    firstDoc.backgroundImage = decodeSampled(bgFile, 3000)
                    // cap paperW to keep rendering consistent
                    if (firstDoc.backgroundImageWidth > 2000f || firstDoc.backgroundImageHeight > 2000f) {
                        // When either stored dimension exceeds 2000, width is reset to 1100 and
                        // height is scaled by the same factor: 2400×3000 gives a scale of about
                        // 0.458 and a height of 1375. maxOf keeps the divisor at least 1, and only
                        // the in-memory document changes.
                        val scale = 1100f / maxOf(firstDoc.backgroundImageWidth, 1f)
                        firstDoc.backgroundImageWidth = 1100f
                        firstDoc.backgroundImageHeight = firstDoc.backgroundImageHeight * scale
                    }
                }
            }
            return@withContext LoadedDocument(meta, firstDoc)
        }
        // A missing "document" key parses from an empty object instead of failing.
        val docJson = json.optJSONObject("document") ?: JSONObject()
        val doc = Serialization.documentFromJson(docJson)
        // load background image if present
        val bgPath = doc.backgroundImagePath
        if (bgPath != null) {
            val bgFile = File(dir, bgPath)
            if (bgFile.exists()) {
                doc.backgroundImage = decodeSampled(bgFile, 3000)
                // cap paperW to keep rendering consistent
                if (doc.backgroundImageWidth > 2000f || doc.backgroundImageHeight > 2000f) {
                    // Same cap and arithmetic as the notebook branch above.
                    val scale = 1100f / maxOf(doc.backgroundImageWidth, 1f)
                    doc.backgroundImageWidth = 1100f
                    doc.backgroundImageHeight = doc.backgroundImageHeight * scale
                }
            }
        }
        LoadedDocument(meta, doc)
    }

    // MARK: - Notebook

    /** Load the full notebook (all pages). */
    suspend fun loadNotebook(id: String): LoadedNotebook = withContext(Dispatchers.IO) {
        val dir = noteDir(notesRoot, id)
        val json = JSONObject(metaFile(dir).readText())
        val meta = Serialization.noteMetaFromJson(json.optJSONObject("meta") ?: JSONObject().apply {
            put("id", id); put("title", "Notiz")
        })
        // Prefers the full notebook; a canvas note's flat document becomes a one-page notebook; a
        // file with neither gives NotebookDocument's defaults.
        val notebook = when {
            json.has("notebook") ->
                Serialization.notebookFromJson(json.getJSONObject("notebook"))
            json.has("document") -> {
                val doc = Serialization.documentFromJson(json.getJSONObject("document"))
                NotebookDocument(pages = mutableListOf(NotebookPage(document = doc)))
            }
            else -> NotebookDocument()
        }
        // load background images for all pages
        notebook.pages.forEach { page ->
            val path = page.document.backgroundImagePath
            // Every page's background is decoded eagerly, each at up to 3000 px per side. Unlike
            // loadDocument, stored dimensions are not capped here.
            if (path != null) {
                val f = File(dir, path)
                if (f.exists()) {
                    page.document.backgroundImage = decodeSampled(f, 3000)
                } else {
                    // Fall back to {page.id}_bg.png when the referenced file is missing
                    val bgFile = File(dir, "${page.id}_bg.png")
                    if (bgFile.exists()) {
                        page.document.backgroundImage = decodeSampled(bgFile, 3000)
                    }
                }
            }
        }
        LoadedNotebook(meta, notebook)
    }

    /** Save a full notebook (all pages). */
    suspend fun saveNotebook(meta: NoteMeta, notebook: NotebookDocument) = withContext(Dispatchers.IO) {
        val dir = noteDir(notesRoot, meta.id)
        // A note whose directory is gone, for example after moveToTrash, is not recreated.
        if (!dir.exists()) return@withContext
        meta.updatedAt = System.currentTimeMillis()
        // pageCount tracks the pages actually written, so the listings need not open the notebook.
        meta.pageCount = notebook.pages.size
        writeNotebookFile(dir, meta, notebook)
        val firstDoc = notebook.pages.firstOrNull()?.document ?: NoteDocument()
        // The thumbnail comes from page one, or from a blank document when the notebook has no
        // pages.
        val thumb = ThumbnailRenderer.render(firstDoc, 480)
        thumbFile(dir).writeBytes(bitmapToPngBytes(thumb))
        meta.hasThumbnail = true
        // hasThumbnail and fileSize are set on the caller's meta object; fileSize is the byte
        // length of note.json as just written.
        meta.fileSize = metaFile(dir).length()
    }

    suspend fun noteType(id: String): String = withContext(Dispatchers.IO) {
        runCatching {
            val json = JSONObject(metaFile(noteDir(notesRoot, id)).readText())
            // A read or parse failure, a missing meta or a missing type all report "canvas".
            json.optJSONObject("meta")?.optString("type", "canvas") ?: "canvas"
        }.getOrDefault("canvas")
    }

    // MARK: - Text notes

    /** Load a text note document. */
    suspend fun loadTextDocument(id: String): LoadedTextDocument = withContext(Dispatchers.IO) {
        val dir = noteDir(notesRoot, id)
        val json = JSONObject(metaFile(dir).readText())
        val meta = Serialization.noteMetaFromJson(json.optJSONObject("meta") ?: JSONObject().apply {
            put("id", id); put("title", "Notiz")
        })
        // A note without "textDocument" loads as whatever textDocumentFromJson builds from an
        // empty object.
        val docJson = json.optJSONObject("textDocument") ?: JSONObject()
        val doc = Serialization.textDocumentFromJson(docJson)
        LoadedTextDocument(meta, doc)
    }

    /** Save a text note document. */
    suspend fun saveTextNote(meta: NoteMeta, doc: TextDocument) = withContext(Dispatchers.IO) {
        val dir = noteDir(notesRoot, meta.id)
        // A missing directory is a no-op, so a trashed note is not written back into the notes
        // root.
        if (!dir.exists()) return@withContext
        meta.updatedAt = System.currentTimeMillis()
        writeTextNoteFile(dir, meta, doc)
        // The thumbnail is regenerated on every save from the current text document.
        val thumb = TextExport.renderPageBitmap(doc, 0, 480)
        thumbFile(dir).writeBytes(bitmapToPngBytes(thumb))
        meta.hasThumbnail = true
        // recalc fileSize after rewriting thumbnail
        meta.fileSize = metaFile(dir).length()
    }

    /** Export a TextDocument as .brironor JSON. */
    suspend fun exportTextNoteJson(document: TextDocument): String = withContext(Dispatchers.IO) {
        JSONObject().apply {
            put("version", 2)
            put("textDocument", Serialization.textDocumentToJson(document))
        }.toString()
    }

    // MARK: - Save

    suspend fun saveNote(meta: NoteMeta, doc: NoteDocument, thumbnail: Bitmap?) = withContext(Dispatchers.IO) {
        val dir = noteDir(notesRoot, meta.id)
        if (!dir.exists()) return@withContext
        meta.updatedAt = System.currentTimeMillis()
        // Preserve a loaded notebook's structure: rewriting as a flat canvas document
        // would collapse later pages into the first page.
        val existing = runCatching { JSONObject(metaFile(dir).readText()) }.getOrNull()
        // Applies only when the meta says notebook and the file on disk actually holds a notebook;
        // otherwise a flat canvas file is written. The other pages are re-read from disk because
        // the caller passes only one document.
        if (meta.type == "notebook" && existing != null && existing.has("notebook")) {
            val nb = Serialization.notebookFromJson(existing.getJSONObject("notebook"))
            // Only page 0 is replaced, with doc.deepCopy(); an empty notebook gets that copy as
            // its only page.
            if (nb.pages.isNotEmpty()) nb.pages[0].document = doc.deepCopy()
            else nb.pages.add(NotebookPage(document = doc.deepCopy()))
            writeNotebookFile(dir, meta, nb)
        } else {
            writeNoteFile(dir, meta, doc)
        }
        // A bitmap supplied by the caller is used as is; otherwise one is rendered from doc, which
        // for a notebook is its first page.
        val thumb = thumbnail ?: ThumbnailRenderer.render(doc, 480)
        thumbFile(dir).writeBytes(bitmapToPngBytes(thumb))
        meta.hasThumbnail = true
        // recalc fileSize after rewriting meta with thumbnail
        meta.fileSize = metaFile(dir).length()
    }

    suspend fun setLocked(id: String, locked: Boolean) = withContext(Dispatchers.IO) {
        val dir = noteDir(notesRoot, id)
        // A missing directory is a no-op.
        if (!dir.exists()) return@withContext
        val f = metaFile(dir)
        val json = if (f.exists()) JSONObject(f.readText()) else JSONObject()
        val m = json.optJSONObject("meta") ?: JSONObject().apply { put("id", id) }
        val meta = Serialization.noteMetaFromJson(m)
        // The lock flag lives only in meta, and updatedAt is bumped along with it.
        meta.locked = locked
        meta.updatedAt = System.currentTimeMillis()
        json.put("meta", Serialization.noteMetaToJson(meta))
        f.writeText(json.toString())
    }

    // MARK: - Collab id

    suspend fun setCollabId(id: String, collabId: String?) = withContext(Dispatchers.IO) {
        val dir = noteDir(notesRoot, id)
        if (!dir.exists()) return@withContext
        val f = metaFile(dir)
        val json = if (f.exists()) JSONObject(f.readText()) else JSONObject()
        val m = json.optJSONObject("meta") ?: JSONObject().apply { put("id", id) }
        val meta = Serialization.noteMetaFromJson(m)
        // Only collabId changes. updatedAt is left alone, so ordering by modification time is
        // unaffected.
        meta.collabId = collabId
        json.put("meta", Serialization.noteMetaToJson(meta))
        f.writeText(json.toString())
    }

    // MARK: - Rename

    suspend fun renameNote(id: String, title: String) = withContext(Dispatchers.IO) {
        val dir = noteDir(notesRoot, id)
        // There is no directory check, so a missing note.json throws. The fallback meta already
        // carries the new title.
        val json = JSONObject(metaFile(dir).readText())
        val m = json.optJSONObject("meta") ?: JSONObject().apply {
            put("id", id); put("title", title)
        }
        val meta = Serialization.noteMetaFromJson(m)
        meta.title = title
        meta.updatedAt = System.currentTimeMillis()
        // Content keys stay; only meta is rewritten.
        rewriteMetaKeepingContent(dir, meta)
    }

    // MARK: - Background images

    /** Saves raw bytes to notes/<id>/<filename>, returns the relative path. */
    suspend fun saveBackgroundImage(noteId: String, bytes: ByteArray, mime: String?): String =
        withContext(Dispatchers.IO) {
            val dir = noteDir(notesRoot, noteId)
            dir.mkdirs()
            // The extension is chosen by a substring of the MIME type: "image/png" gives
            // background.png, "image/webp" gives background.webp, and null or anything else gives
            // background.jpg. The bytes are written as given, not re-encoded.
            val ext = when {
                mime?.contains("png") == true -> "png"
                mime?.contains("webp") == true -> "webp"
                else -> "jpg"
            }
            // The name is fixed per extension, so a second save of the same type replaces the
            // earlier file.
            val name = "background.$ext"
            File(dir, name).writeBytes(bytes)
            // The returned relative name is what a document stores as backgroundImagePath and what
            // the load methods resolve against the note directory.
            name
        }

    suspend fun deleteBackgroundImage(noteId: String, relativePath: String?): Boolean =
        withContext(Dispatchers.IO) {
            // Without a path there is nothing to delete.
            if (relativePath == null) return@withContext false
            val f = File(noteDir(notesRoot, noteId), relativePath)
            // Returns true only when the file existed and delete succeeded; a missing file returns
            // false.
            f.exists() && f.delete()
        }

    // MARK: - Trash

    suspend fun moveToTrash(id: String) = withContext(Dispatchers.IO) {
        // Ensures the trash root exists so the directory can be moved into it.
        trashRoot.mkdirs()
        val src = noteDir(notesRoot, id)
        val dst = noteDir(trashRoot, id)
        if (!src.exists()) return@withContext
        // Clears any earlier trash entry with the same id so the move target is free.
        dst.deleteRecursively()
        // renameTo reports failure by returning false rather than throwing, so copy-then-delete
        // serves as the fallback.
        if (!src.renameTo(dst)) {
            src.copyRecursively(dst, overwrite = true)
            src.deleteRecursively()
        }
    }

    suspend fun restoreFromTrash(id: String) = withContext(Dispatchers.IO) {
        notesRoot.mkdirs()
        val src = noteDir(trashRoot, id)
        val dst = noteDir(notesRoot, id)
        if (!src.exists()) return@withContext
        // Any live note with the same id is deleted before the trashed one takes its place.
        dst.deleteRecursively()
        if (!src.renameTo(dst)) {
            src.copyRecursively(dst, overwrite = true)
            src.deleteRecursively()
        }
    }

    suspend fun permanentlyDelete(id: String): Boolean = withContext(Dispatchers.IO) {
        // Affects only the trash root; a live note with the same id is untouched.
        noteDir(trashRoot, id).deleteRecursively()
    }

    suspend fun autoCleanTrash(days: Int = 30): Int = withContext(Dispatchers.IO) {
        if (!trashRoot.exists()) return@withContext 0
        // Days are converted to milliseconds in Long arithmetic: the default 30 days is
        // 2,592,000,000 ms before now.
        val cutoff = System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L
        var count = 0
        trashRoot.listFiles()?.forEach { dir ->
            val f = metaFile(dir)
            if (f.exists()) {
                // Age is judged by meta.updatedAt. Entries whose meta can't be read are skipped
                // and kept.
                runCatching {
                    val meta = readMetaFromFile(f)
                    if (meta.updatedAt < cutoff) {
                        dir.deleteRecursively()
                        count++
                    }
                }
            }
        }
        count
    }

    // MARK: - Thumbnails

    suspend fun getThumbnail(id: String, inTrash: Boolean): Bitmap? = withContext(Dispatchers.IO) {
        // inTrash picks the root to look in, since trashed notes keep their thumbnail.
        val f = thumbFile(noteDir(if (inTrash) trashRoot else notesRoot, id))
        // decodeFile also returns null when the file exists but cannot be decoded.
        if (f.exists()) BitmapFactory.decodeFile(f.absolutePath) else null
    }

    // MARK: - Serialization

    private fun writeNoteFile(dir: File, meta: NoteMeta, doc: NoteDocument) {
        val json = JSONObject().apply {
            // Canvas notes store meta and a flat "document" under the same version number that the
            // exports use.
            put("version", 2)
            put("meta", Serialization.noteMetaToJson(meta))
            put("document", Serialization.documentToJson(doc))
        }
        metaFile(dir).writeText(json.toString())
    }

    private fun writeNotebookFile(dir: File, meta: NoteMeta, nb: NotebookDocument) {
        // A notebook file carries the full "notebook" and, when there are pages, page one again as
        // "document". That way loadDocument's flat path and loadNotebook's fallback still find
        // content.
        val json = JSONObject().apply {
            put("version", 2)
            put("meta", Serialization.noteMetaToJson(meta))
            put("notebook", Serialization.notebookToJson(nb))
            // First page is also stored as the flat document
            if (nb.pages.isNotEmpty()) put("document", Serialization.documentToJson(nb.pages.first().document))
        }
        metaFile(dir).writeText(json.toString())
    }

    /**
     * Text notes store their content only under "textDocument".
     */
    private fun writeTextNoteFile(dir: File, meta: NoteMeta, doc: TextDocument) {
        val json = JSONObject().apply {
            put("version", 2)
            put("meta", Serialization.noteMetaToJson(meta))
            put("textDocument", Serialization.textDocumentToJson(doc))
        }
        metaFile(dir).writeText(json.toString())
    }

    private fun bitmapToPngBytes(bmp: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the encoder ignores the quality value 100.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /** Decode a PNG/JPEG file with inSampleSize so the decoded bitmap stays under maxDim on either axis. */
    private fun decodeSampled(file: File, maxDim: Int): Bitmap? {
        // The first pass fills opts with the image's dimensions without allocating pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        var sample = 1
        // Doubles the sample size until both sides fit. With 7000×4000 and maxDim 3000, it tries 1
        // (7000), then 2 (3500), then 4 (1750×1000). An unreadable file reports -1 sizes, so
        // sample stays 1 and the second decode returns null.
        while (opts.outWidth / sample > maxDim || opts.outHeight / sample > maxDim) {
            sample *= 2
        }
        return BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        })
    }

    // MARK: - Sorting helpers

    fun sortNotes(notes: List<NoteMeta>, option: SortOption, direction: SortDirection): List<NoteMeta> {
        // Every comparator here orders ascending. DESC reverses the sorted list, so items that
        // compare equal also appear in reverse input order.
        val cmp = when (option) {
            SortOption.NAME -> NoteTitleComparator()
            SortOption.MODIFIED -> compareBy<NoteMeta> { it.updatedAt }
            SortOption.CREATED -> compareBy<NoteMeta> { it.createdAt }
            SortOption.TYPE -> compareBy<NoteMeta> { it.type }
        }
        val sorted = notes.sortedWith(cmp)
        return if (direction == SortDirection.ASC) sorted else sorted.reversed()
    }

    fun sortFolders(folders: List<Folder>, option: SortOption, direction: SortDirection): List<Folder> {
        val cmp = when (option) {
            SortOption.NAME -> FolderNameComparator()
            SortOption.MODIFIED -> compareBy<Folder> { it.updatedAt }
            SortOption.CREATED -> compareBy<Folder> { it.createdAt }
            // Folders have no type field, so TYPE orders them by their color value.
            SortOption.TYPE -> compareBy<Folder> { it.color }
        }
        val sorted = folders.sortedWith(cmp)
        return if (direction == SortDirection.ASC) sorted else sorted.reversed()
    }

    // MARK: - Short URLs

    private fun shortUrlDir(): File = File(context.filesDir, "shorturls").apply { mkdirs() }

    /**
     * One generator serves every short id this repository creates.
     */
    private val shortIdRandom = SecureRandom()

    /** Create a short link for a note. Returns {shortId, shortUrl}. */
    fun createShortURL(noteId: String): JSONObject {
        // Each short link gets its own record file named by its id, starting with zero hits; the
        // caller receives only the id and the link.
        val shortId = generateShortID()
        val meta = JSONObject().apply {
            put("shortId", shortId)
            put("noteId", noteId)
            put("createdAt", System.currentTimeMillis())
            put("hits", 0)
        }
        File(shortUrlDir(), "$shortId.json").writeText(meta.toString())
        return JSONObject().apply {
            put("shortId", shortId)
            put("shortUrl", "https://short.example/$shortId")
        }
    }

    // Up to 10 attempts at a free random id, then falls back to a UUID prefix.
    private fun generateShortID(): String {
        // Each of the 7 random bytes is masked to its low five bits, giving an index from 0 to 31
        // into this alphabet.
        val alphabet = "abcdefghijkmnopqrstuvwxyz23456789"
        repeat(10) {
            val bytes = ByteArray(7)
            shortIdRandom.nextBytes(bytes)
            val s = buildString {
                for (b in bytes) append(alphabet[b.toInt() and 0x1F])
            }
            // An id is accepted only if no record file with that name exists yet.
            if (!File(shortUrlDir(), "$s.json").exists()) return s
        }
        // After ten collisions, the first 7 characters of a random UUID are used instead.
        return UUID.randomUUID().toString().take(7)
    }
}
