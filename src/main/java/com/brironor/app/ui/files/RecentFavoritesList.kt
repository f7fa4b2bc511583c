/*
 * Shows a title, an optional row of folder chips and a grid of note cards in one lazy vertical
 * grid. The header rows span the full width, while notes fill adaptive columns of at least 160dp.
 * Tapping a card passes its note id to onOpenNote, and tapping a chip passes its folder id to
 * onOpenFolder.
 */
package com.brironor.app.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brironor.app.model.Folder
import com.brironor.app.model.NoteMeta
import com.brironor.app.ui.home.FolderChip
import com.brironor.app.ui.home.RecentCard

/**
 * A titled grid of note cards (Recent, Favourites), with the given folders as chips above them.
 * A folder chip opens that folder through [onOpenFolder].
 */
@Composable
fun RecentFavoritesList(
    title: String,
    notes: List<NoteMeta>,
    folders: List<Folder> = emptyList(),
    onOpenNote: (String) -> Unit,
    onOpenFolder: (String) -> Unit = {},
) {
    // Columns are counted as (width + 12) / (160 + 12), with a minimum of one. For example, a
    // 400dp-wide screen leaves 368dp after the 16dp padding on each side, and (368 + 12) / 172
    // gives 2 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(160.dp),
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        // The folders sit in a horizontal LazyRow inside one full-width grid item, so they scroll
        // sideways instead of taking grid cells. Folder ids are the keys, so they must be unique
        // within the list.
        if (folders.isNotEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(folders, key = { it.id }) { f -> FolderChip(f) { onOpenFolder(f.id) } }
            }
        }
        // The empty message appears only when both lists are empty. If there are folders but no
        // notes, only the chip row appears.
        if (notes.isEmpty() && folders.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
            Text("Noch keine Einträge.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The notes come after the spanning rows and take one cell each. They are keyed by note
        // id, which must be unique.
        items(notes, key = { it.id }) { m -> RecentCard(m, onOpenNote) }
    }
}
