/*
 * Lists the editor's tools by name only, with no attached data or behavior.
 */
package com.brironor.app.model

enum class Tool {
    PEN,
    HIGHLIGHTER,
    ERASER,
    SELECT,
    HAND,
    TEXT,
    SHAPE,
    TABLE,
    ICON,
    FORMULA,
    GRAPH
}
