package com.brironor.app.data

import com.brironor.app.canvas.ThumbnailRenderer
import com.brironor.app.model.NoteDocument
import com.brironor.app.model.NoteMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

internal suspend fun NoteRepository.createNoteFromJson(
    documentJson: String,
    title: String,
    folderId: String,
    collabId: String?
): NoteMeta = withContext(Dispatchers.IO) {
        // A malformed string throws JSONException here, before any directory or file is created.
        var json = JSONObject(documentJson)

        // Text documents: a top-level "pages" array or an explicit type of "text".
        if (json.has("pages") || json.optString("type", "") == "text") {
            // The text document may be wrapped as {"textDocument": {...}}.
            val inner = json.optJSONObject("textDocument") ?: json
            val doc = Serialization.textDocumentFromJson(inner)
            // This exits only the withContext block and hands back the text note's metadata.
            return@withContext createTextNoteFromDoc(title, doc, folderId, collabId)
        }

        // Notebook shape: {"notebook": {...}}, checked before the canvas path.
        if (json.has("notebook")) {
            val notebook = Serialization.notebookFromJson(json.getJSONObject("notebook"))
            val id = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()
            // pageCount is taken from the parsed pages, so it can be zero.
            val meta = NoteMeta(
                id = id,
                title = title,
                createdAt = now,
                modifiedAt = now,
                isRemember = false,
                isRead = false,
                folderId = folderId,
                noteType = "notebook",
                collabId = collabId,
                pageCount = notebook.pages.size
            )
            val dir = noteDir(notesRoot, id)
            dir.mkdirs()
            writeNotebookFile(dir, meta, notebook)

            // If the notebook has no pages, a blank document still gives it a thumbnail.
            val firstDoc = notebook.pages.firstOrNull()?.document ?: NoteDocument()
            val thumb = ThumbnailRenderer.render(firstDoc, maxDimPx = 480)
            thumbFile(dir).writeBytes(bitmapToPngBytes(thumb))
            meta.hasThumbnail = true
            // This rewrite saves hasThumbnail; the first write above still had it false.
            writeNotebookFile(dir, meta, notebook)
            return@withContext meta
        }

        // Anything that is neither a text document nor a notebook is parsed as a canvas document.
        val doc = Serialization.documentFromJson(json)

        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // noteType is left to NoteMeta's default here; collabId is passed on, as in the other two
        // paths.
        val meta = NoteMeta(
            id = id,
            title = title,
            createdAt = now,
            modifiedAt = now,
            isRemember = false,
            isRead = false,
            folderId = folderId,
            collabId = collabId
        )
        val dir = noteDir(notesRoot, id)
        dir.mkdirs()
        writeNoteFile(dir, meta, doc)

        val thumb = ThumbnailRenderer.render(doc, maxDimPx = 480)
        thumbFile(dir).writeBytes(bitmapToPngBytes(thumb))
        meta.hasThumbnail = true
        // This second write saves hasThumbnail once the thumbnail file exists.
        writeNoteFile(dir, meta, doc)
        return@withContext meta
    }
