/*
 * Converts note metadata, folders, notebooks, text documents, canvas documents and strokes to and
 * from org.json objects. Each model has a pair of functions: the writer puts every field, and the
 * reader uses opt* lookups so that missing keys fall back to fixed defaults. Enum fields are
 * stored by name, and an unknown name falls back to a constant. Writing nests downward:
 * notebookToJson calls notebookPageToJson, which calls documentToJson, which calls strokeToJson
 * for each stroke. Reading follows the same path through the FromJson functions. The object keeps
 * no mutable state, so the functions can be called in any order.
 */
package com.brironor.app.data

import com.brironor.app.model.BackgroundTemplate
import com.brironor.app.model.Folder
import com.brironor.app.model.IconItem
import com.brironor.app.model.NoteDocument
import com.brironor.app.model.NoteMeta
import com.brironor.app.model.NotebookDocument
import com.brironor.app.model.NotebookPage
import com.brironor.app.model.PageSizeFormat
import com.brironor.app.model.ShapeKind
import com.brironor.app.model.StrokePoint
import com.brironor.app.model.StrokeTool
import com.brironor.app.model.TableItem
import com.brironor.app.model.TextDocument
import com.brironor.app.model.TextItem
import com.brironor.app.model.VectorStroke

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/** Konvertiert Datenmodelle zu/von JSON. */
object Serialization {

    private const val KEY_VERSION = "version"
    private const val KEY_META = "meta"
    private const val KEY_DOCUMENT = "document"

    // -------- NoteMeta --------

    fun noteMetaToJson(m: NoteMeta): JSONObject = JSONObject().apply {
        put("id", m.id)
        put("title", m.title)
        put("createdAt", m.createdAt)
        put("updatedAt", m.updatedAt)
        put("locked", m.locked)
        put("hasThumbnail", m.hasThumbnail)
        // A null folderId is written as JSONObject.NULL, so the key is always present. The reader
        // maps both an empty string and the literal text "null" back to null.
        put("folderId", m.folderId ?: JSONObject.NULL)
        put("type", m.type)
        put("collabId", m.collabId ?: JSONObject.NULL)
        put("isFavorite", m.isFavorite)
        put("fileSize", m.fileSize)
        put("pageCount", m.pageCount)
    }

    /**
     * updatedAt falls back first to createdAt and then to the current time. For example,
     * {"createdAt":1000} yields createdAt 1000 and updatedAt 1000. With neither key, each field
     * makes its own currentTimeMillis call, so the two values can differ slightly.
     */
    fun noteMetaFromJson(o: JSONObject): NoteMeta = NoteMeta(
        id = o.optString("id", ""),
        title = o.optString("title", "Notiz"),
        createdAt = o.optLong("createdAt", System.currentTimeMillis()),
        updatedAt = o.optLong("updatedAt", o.optLong("createdAt", System.currentTimeMillis())),
        locked = o.optBoolean("locked", false),
        hasThumbnail = o.optBoolean("hasThumbnail", false),
        folderId = o.optString("folderId").takeIf { it.isNotEmpty() && it != "null" },
        type = o.optString("type", "canvas"),
        collabId = o.optString("collabId").takeIf { it.isNotEmpty() && it != "null" },
        isFavorite = o.optBoolean("isFavorite", false),
        fileSize = o.optLong("fileSize", 0L),
        pageCount = o.optInt("pageCount", 1)
    )

    // -------- Folder --------

    fun folderToJson(f: Folder): JSONObject = JSONObject().apply {
        put("id", f.id)
        put("name", f.name)
        put("createdAt", f.createdAt)
        put("parentId", f.parentId ?: JSONObject.NULL)
        put("updatedAt", f.updatedAt)
        put("color", f.color)
        put("isFavorite", f.isFavorite)
    }

    /**
     * Unlike notes, a folder without createdAt gets 0. Its updatedAt then falls back to the
     * current time, so an empty object gives createdAt 0 and updatedAt equal to now.
     */
    fun folderFromJson(o: JSONObject): Folder = Folder(
        id = o.optString("id", ""),
        name = o.optString("name", "Ordner"),
        createdAt = o.optLong("createdAt", 0L),
        parentId = o.optString("parentId").takeIf { it.isNotEmpty() && it != "null" },
        updatedAt = o.optLong("updatedAt", o.optLong("createdAt", System.currentTimeMillis())),
        color = o.optInt("color", 0xFF1F6FEB.toInt()),
        isFavorite = o.optBoolean("isFavorite", false)
    )

    // -------- NotebookPage --------

    fun notebookPageToJson(p: NotebookPage): JSONObject = JSONObject().apply {
        put("id", p.id)
        // Enums are stored by their name() and read back with valueOf. Renaming a constant
        // therefore makes old files fall back to the default.
        put("template", p.template.name)
        put("templateColor", p.templateColor)
        put("pageSize", p.pageSize.name)
        put("document", documentToJson(p.document))
    }

    fun notebookPageFromJson(o: JSONObject): NotebookPage {
        // A missing or non-object "document" is read from an empty object, which yields a
        // NoteDocument with all reader defaults.
        val doc = documentFromJson(o.optJSONObject("document") ?: JSONObject())
        return NotebookPage(
            id = o.optString("id", UUID.randomUUID().toString()),
            template = runCatching { BackgroundTemplate.valueOf(o.getString("template")) }
                .getOrDefault(BackgroundTemplate.NONE),
            templateColor = o.optInt("templateColor", 0xFFB0BEC5.toInt()),
            pageSize = runCatching { PageSizeFormat.valueOf(o.getString("pageSize")) }
                .getOrDefault(PageSizeFormat.A4),
            document = doc
        )
    }

    // -------- NotebookDocument --------

    fun notebookToJson(nb: NotebookDocument): JSONObject = JSONObject().apply {
        put("pageSize", nb.pageSize.name)
        val arr = JSONArray()
        nb.pages.forEach { arr.put(notebookPageToJson(it)) }
        put("pages", arr)
    }

    /**
     * Existing pages are replaced only when "pages" is a non-empty array. Otherwise the pages of
     * the new NotebookDocument stay as they are.
     */
    fun notebookFromJson(o: JSONObject): NotebookDocument {
        val nb = NotebookDocument()
        nb.pageSize = runCatching { PageSizeFormat.valueOf(o.getString("pageSize")) }
            .getOrDefault(PageSizeFormat.A4)
        val arr = o.optJSONArray("pages")
        if (arr != null && arr.length() > 0) {
            nb.pages.clear()
            // getJSONObject throws JSONException for a non-object entry, so one bad page makes the
            // whole notebook read fail.
            for (i in 0 until arr.length()) nb.pages.add(notebookPageFromJson(arr.getJSONObject(i)))
        }
        // Guarantees that at least one page exists; an empty or missing array ends with a single
        // default NotebookPage.
        if (nb.pages.isEmpty()) nb.pages.add(NotebookPage())
        return nb
    }

    // -------- TextDocument --------

    fun textDocumentToJson(d: TextDocument): JSONObject = JSONObject().apply {
        put("pageSize", d.pageSize.name)
        put("template", d.template.name)
        put("templateColor", d.templateColor)
        val pagesArr = JSONArray()
        // Text pages are plain strings, one array entry per page.
        d.pages.forEach { pagesArr.put(it) }
        put("pages", pagesArr)
    }

    fun textDocumentFromJson(o: JSONObject): TextDocument {
        val d = TextDocument()
        d.pageSize = runCatching { PageSizeFormat.valueOf(o.getString("pageSize")) }
            .getOrDefault(PageSizeFormat.A4)
        // The template default here is RULED, while canvas documents and notebook pages default to
        // NONE.
        d.template = runCatching { BackgroundTemplate.valueOf(o.getString("template")) }
            .getOrDefault(BackgroundTemplate.RULED)
        d.templateColor = o.optInt("templateColor", 0xFFB0BEC5.toInt())
        d.pages.clear()
        o.optJSONArray("pages")?.let { arr ->
            for (i in 0 until arr.length()) d.pages.add(arr.optString(i, ""))
        }
        if (d.pages.isEmpty()) d.pages.add("")
        return d
    }

    // -------- NoteDocument --------

    fun documentToJson(d: NoteDocument): JSONObject = JSONObject().apply {
        put("backgroundColor", d.backgroundColor)
        put("template", d.template.name)
        put("templateColor", d.templateColor)
        // Float fields are written as doubles and converted back with toFloat() on reading.
        put("templateScale", d.templateScale.toDouble())
        // On reading, a blank path or the text "null" becomes null. isNotBlank also rejects a path
        // made only of whitespace.
        put("backgroundImagePath", d.backgroundImagePath ?: JSONObject.NULL)
        put("backgroundImageWidth", d.backgroundImageWidth.toDouble())
        put("backgroundImageHeight", d.backgroundImageHeight.toDouble())
        put("backgroundImageOffsetX", d.backgroundImageOffsetX.toDouble())
        put("backgroundImageOffsetY", d.backgroundImageOffsetY.toDouble())

        // Array order matches list order, and the reader appends in the same order, so drawing
        // order survives a round trip.
        val strokesArr = JSONArray()
        d.strokes.forEach { strokesArr.put(strokeToJson(it)) }
        put("strokes", strokesArr)

        val textsArr = JSONArray()
        d.textItems.forEach { t ->
            textsArr.put(JSONObject().apply {
                put("id", t.id)
                put("x", t.x.toDouble())
                put("y", t.y.toDouble())
                put("text", t.text)
                put("textSize", t.textSize.toDouble())
                put("color", t.color)
                put("maxWidth", t.maxWidth.toDouble())
            })
        }
        put("texts", textsArr)

        val tablesArr = JSONArray()
        d.tableItems.forEach { tb ->
            tablesArr.put(JSONObject().apply {
                put("id", tb.id)
                put("x", tb.x.toDouble())
                put("y", tb.y.toDouble())
                put("w", tb.w.toDouble())
                put("h", tb.h.toDouble())
                put("rows", tb.rows)
                put("cols", tb.cols)
                put("lineColor", tb.lineColor)
                put("lineWidth", tb.lineWidth.toDouble())
            })
        }
        put("tables", tablesArr)

        val iconsArr = JSONArray()
        d.iconItems.forEach { ic ->
            iconsArr.put(JSONObject().apply {
                put("id", ic.id)
                put("x", ic.x.toDouble())
                put("y", ic.y.toDouble())
                put("glyph", ic.glyph)
                put("size", ic.size.toDouble())
            })
        }
        put("icons", iconsArr)
    }

    /**
     * Every list entry is appended to the freshly created NoteDocument. Each section is optional,
     * and a missing array leaves that list untouched.
     */
    fun documentFromJson(o: JSONObject): NoteDocument {
        val d = NoteDocument()
        d.backgroundColor = o.optInt("backgroundColor", 0xFFFFFFFF.toInt())
        d.template = runCatching { BackgroundTemplate.valueOf(o.getString("template")) }
            .getOrDefault(BackgroundTemplate.NONE)
        d.templateColor = o.optInt("templateColor", 0xFFA8C3F0.toInt())
        d.templateScale = o.optDouble("templateScale", 1.0).toFloat()
        d.backgroundImagePath = o.optString("backgroundImagePath").takeIf { it.isNotBlank() && it != "null" }
        d.backgroundImageWidth = o.optDouble("backgroundImageWidth", 0.0).toFloat()
        d.backgroundImageHeight = o.optDouble("backgroundImageHeight", 0.0).toFloat()
        d.backgroundImageOffsetX = o.optDouble("backgroundImageOffsetX", 0.0).toFloat()
        d.backgroundImageOffsetY = o.optDouble("backgroundImageOffsetY", 0.0).toFloat()

        o.optJSONArray("strokes")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Strokes are fetched with getJSONObject, so a non-object entry throws. A stroke
                // without "points" makes strokeFromJson return null, and that stroke is skipped.
                strokeFromJson(arr.getJSONObject(i))?.let { d.strokes.add(it) }
            }
        }

        o.optJSONArray("texts")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Texts, tables and icons use optJSONObject, so non-object entries are skipped
                // silently instead of failing the read.
                arr.optJSONObject(i)?.let { t ->
                    d.textItems.add(TextItem(
                        id = t.optLong("id", 0L),
                        x = t.optDouble("x", 0.0).toFloat(),
                        y = t.optDouble("y", 0.0).toFloat(),
                        text = t.optString("text", ""),
                        textSize = t.optDouble("textSize", 24.0).toFloat(),
                        color = t.optInt("color", 0xFF111111.toInt()),
                        maxWidth = t.optDouble("maxWidth", 0.0).toFloat()
                    ))
                }
            }
        }

        o.optJSONArray("tables")?.let { arr ->
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { tb ->
                    d.tableItems.add(TableItem(
                        id = tb.optLong("id", 0L),
                        x = tb.optDouble("x", 0.0).toFloat(),
                        y = tb.optDouble("y", 0.0).toFloat(),
                        w = tb.optDouble("w", 100.0).toFloat(),
                        h = tb.optDouble("h", 100.0).toFloat(),
                        rows = tb.optInt("rows", 3),
                        cols = tb.optInt("cols", 3),
                        lineColor = tb.optInt("lineColor", 0xFF444444.toInt()),
                        lineWidth = tb.optDouble("lineWidth", 1.5).toFloat()
                    ))
                }
            }
        }

        o.optJSONArray("icons")?.let { arr ->
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { ic ->
                    d.iconItems.add(IconItem(
                        id = ic.optLong("id", 0L),
                        x = ic.optDouble("x", 0.0).toFloat(),
                        y = ic.optDouble("y", 0.0).toFloat(),
                        glyph = ic.optString("glyph", "📝"),
                        size = ic.optDouble("size", 32.0).toFloat()
                    ))
                }
            }
        }
        return d
    }

    // -------- Stroke --------

    fun strokeToJson(s: VectorStroke): JSONObject = JSONObject().apply {
        put("id", s.id)
        put("tool", s.tool.name)
        put("color", s.color)
        put("baseWidth", s.baseWidth.toDouble())
        s.shape?.let { put("shape", it.name) }
        val pts = JSONArray()
        s.points.forEach { p ->
            val a = JSONArray()
            // Each point becomes a three-number array [x, y, pressure]. For example,
            // StrokePoint(10.5, 20, 0.8) is written as [10.5, 20.0, ~0.8]; the pressure is the
            // float widened to double, so it is not exactly 0.8.
            a.put(p.x.toDouble()); a.put(p.y.toDouble()); a.put(p.pressure.toDouble())
            pts.put(a)
        }
        put("points", pts)
    }

    /**
     * Returns null only when "points" is missing. An empty points array still yields a stroke with
     * zero points.
     */
    fun strokeFromJson(o: JSONObject): VectorStroke? {
        val ptsArr = o.optJSONArray("points") ?: return null
        val pts = ArrayList<StrokePoint>(ptsArr.length())
        for (i in 0 until ptsArr.length()) {
            val a = ptsArr.optJSONArray(i)
            // Entries that are not arrays or have fewer than three values are dropped. For
            // example, [[1,2,0.5],[3,4]] gives one point. getDouble throws if one of the first
            // three values is not numeric.
            if (a != null && a.length() >= 3) {
                pts.add(StrokePoint(a.getDouble(0).toFloat(), a.getDouble(1).toFloat(), a.getDouble(2).toFloat()))
            }
        }
        return VectorStroke(
            id = o.optLong("id", 0L),
            tool = runCatching { StrokeTool.valueOf(o.getString("tool")) }.getOrDefault(StrokeTool.PEN),
            color = o.optInt("color", 0xFF111111.toInt()),
            baseWidth = o.optDouble("baseWidth", 3.0).toFloat(),
            points = pts,
            shape = o.optString("shape").takeIf { it.isNotEmpty() }?.let {
                runCatching { ShapeKind.valueOf(it) }.getOrNull()
            }
        )
    }
}
