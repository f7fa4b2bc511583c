package com.brironor.app.model

import android.graphics.Path
import androidx.core.graphics.PathParser

/**
 * Placeholder shapes for icon glyphs, one plain solid shape each (square, circle, triangle, diamond,
 * bar), in 24×24 path data. A glyph without an entry is drawn as text.
 */
object IconCatalog {
    val icons: List<IconDef> = listOf(
        IconDef("📝", "M4,4h16v16H4z"),
        IconDef("⭐", "M12,2A10,10 0 1,1 11.99,2z"),
        IconDef("✅", "M12,3l10,18H2z"),
        IconDef("❤️", "M12,2l10,10 -10,10 -10,-10z"),
        IconDef("➡️", "M2,9h20v6H2z"),
    )

    /** The parsed path of [glyph], or null when the catalog has no entry for it. */
    fun pathFor(glyph: String): Path? =
        icons.firstOrNull { it.key == glyph }?.let { PathParser.createPathFromPathData(it.pathData) }
}
