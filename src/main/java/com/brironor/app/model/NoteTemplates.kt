/*
 * Provides a fixed catalogue of seven note templates. Each one pairs an id, a German title, a
 * description and an emoji with a lambda that constructs a new NoteDocument whenever it is
 * invoked. Each lambda starts from a default NoteDocument and, inside apply, sets the background
 * pattern, its color and sometimes the page color. It then appends pre-filled text or table items,
 * each with an id from newItemId(). byId resolves a stored id back to its template.
 */
package com.brironor.app.model

import android.graphics.Color

/**
 * Notiz-Vorlagen: Fertige Templates, die als File mit bestimmtem Background +
 * vorgefüllten Items (Beschriftungen) starten.
 */
object NoteTemplates {
    /**
     * List order is declaration order. byId returns the first match, so a duplicated id would hide
     * every later entry.
     */
    val all: List<NoteTemplate> = listOf(
        NoteTemplate("blank", "Leer", "Leere Notiz", "📄") {
            // The blank template keeps every NoteDocument default untouched.
            NoteDocument()
        },
        NoteTemplate("homework", "Hausaufgaben", "Mit Fach, Datum & Aufgaben", "📚") {
            NoteDocument().apply {
                template = BackgroundTemplate.RULED
                // The 0xFF… literals exceed Int range and are Longs, so toInt() is needed to get a
                // signed ARGB Int with full alpha.
                templateColor = 0xFF90CAF9.toInt()
                backgroundColor = Color.WHITE
                // The three labels share x = 40 and step down in y by 50 (40, 90, 140), so they
                // stack without overlapping at these sizes.
                textItems += TextItem(newItemId(), 40f, 40f, "Fach: ________    Datum: __.__.____", 22f, 0xFF1A237E.toInt())
                textItems += TextItem(newItemId(), 40f, 90f, "Hausaufgaben:", 26f, 0xFF0D47A1.toInt())
                textItems += TextItem(newItemId(), 40f, 140f, "1.\n2.\n3.", 20f, 0xFF222222.toInt())
            }
        },
        NoteTemplate("protocol", "Protokoll", "Besprechungsprotokoll", "📝") {
            NoteDocument().apply {
                template = BackgroundTemplate.BLOCK
                templateColor = 0xFFB0BEC5.toInt()
                textItems += TextItem(newItemId(), 40f, 40f, "Protokoll — __.__.____", 24f, 0xFF263238.toInt())
                textItems += TextItem(newItemId(), 40f, 90f, "Teilnehmer:\n\nTOPs:\n1.\n2.\n3.\n\nBeschlüsse:", 18f, 0xFF37474F.toInt())
            }
        },
        NoteTemplate("weekly", "Wochenplaner", "7-Spalten-Tabelle", "📅") {
            NoteDocument().apply {
                template = BackgroundTemplate.GRID
                templateColor = 0xFFE0E0E0.toInt()
                // The header text on the next lines lists seven day abbreviations, matching this
                // table's final argument of 7.
                val t = TableItem(newItemId(), 20f, 60f, 1060f, 600f, 5, 7)
                tableItems += t
                textItems += TextItem(newItemId(), 20f, 20f, "Mo   Di   Mi   Do   Fr   Sa   So", 18f, 0xFF1565C0.toInt())
            }
        },
        NoteTemplate("checklist", "Checkliste", "Mit Checkboxen", "✅") {
            NoteDocument().apply {
                // No templateColor is set here, so the dot color stays at NoteDocument's default.
                template = BackgroundTemplate.DOTS
                textItems += TextItem(newItemId(), 40f, 40f, "Checkliste", 26f, 0xFF2E7D32.toInt())
                textItems += TextItem(newItemId(), 40f, 100f, "☐ Aufgabe 1\n☐ Aufgabe 2\n☐ Aufgabe 3\n☐ Aufgabe 4", 20f, 0xFF222222.toInt())
            }
        },
        NoteTemplate("journal", "Journal", "Kariertes Tagebuch", "📔") {
            NoteDocument().apply {
                template = BackgroundTemplate.GRID
                templateColor = 0xFFCE93D8.toInt()
                backgroundColor = 0xFFFFFDF2.toInt()
                textItems += TextItem(newItemId(), 40f, 40f, "Datum: __.__.____    Stimmung: ___", 18f, 0xFF4A148C.toInt())
            }
        },
        NoteTemplate("music", "Notenblatt", "5 Linien-System", "🎵") {
            NoteDocument().apply {
                template = BackgroundTemplate.RULED
                templateColor = 0xFF90A4AE.toInt()
                // This is the only template that changes templateScale.
                templateScale = 0.7f
                textItems += TextItem(newItemId(), 40f, 30f, "Titel: ____________", 20f, 0xFF222222.toInt())
            }
        }
    )

    /**
     * Scans all entries linearly and returns null when no id matches, including for an empty
     * string.
     */
    fun byId(id: String): NoteTemplate? = all.firstOrNull { it.id == id }
}
