/*
 * Background choices for blank pages, each with a short German label and description. This type is
 * separate from the BackgroundTemplate that note templates set.
 */
package com.brironor.app.model

/** Hintergrund-Templates für leere Seiten */
enum class PageTemplate(val label: String, val desc: String) {
    BLANK("Leer", "Leere Seite"),
    RULED("Linien", "Liniertes Papier"),
    GRID("Kariert", "Kariertes Papier"),
    DOTS("Punktraster", "Punktiertes Raster"),
    CORNELL("Cornell", "Cornell-Notizen"),
    TODO("To-do", "Aufgabenliste"),
    BLOCK("Schreibblock", "Block-Linien")
}
