package com.brironor.app.model

import android.graphics.Path
import androidx.core.graphics.PathParser

/**
 * Vector shapes for icon glyphs, in 24×24 path data. A glyph without an entry is drawn as text.
 */
object IconCatalog {
    val icons: List<IconDef> = listOf(
        IconDef("📝", "M5,2h10l4,4v16H5z"),
        IconDef("⭐", "M12,2l3,7h7l-5.5,4.5 2,7.5L12,16.5 5.5,21l2,-7.5L2,9h7z"),
        IconDef("✅", "M3,12l6,6 12,-12 -2,-2 -10,10 -4,-4z"),
        IconDef("❤️", "M12,21L3,12C0,9 2,4 6.5,4 9,4 12,7 12,7 12,7 15,4 17.5,4 22,4 24,9 21,12z"),
        IconDef("➡️", "M2,10h13V5l7,7 -7,7v-5H2z"),
    )

    /** The parsed path of [glyph], or null when the catalog has no entry for it. */
    fun pathFor(glyph: String): Path? =
        icons.firstOrNull { it.key == glyph }?.let { PathParser.createPathFromPathData(it.pathData) }
}
