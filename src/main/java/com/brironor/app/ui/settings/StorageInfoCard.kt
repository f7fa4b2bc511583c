/*
 * Shows storage usage from a (notes, folders, bytes) triple. It draws a progress bar scaled to the
 * byte count, a summary line, and a button that launches trash cleanup in the given scope. A null
 * triple means the data is still loading: zeros feed the bar, so it stays empty, and the text
 * shows a loading label.
 */
package com.brironor.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
fun ColumnScope.StorageInfoCard(scope: CoroutineScope, storageInfo: Triple<Int, Int, Long>?) {
    // The destructuring order is notes, folders, bytes, while the summary prints the MB value
    // first, then notes, then folders.
    val (notes, folders, bytes) = storageInfo ?: Triple(0, 0, 0L)
    // Float division: 5,242,880 bytes gives 5.0, shown as "5,0 MB" because the German locale uses
    // a decimal comma.
    val mb = bytes / 1024f / 1024f
    val text = if (storageInfo == null) "Lade…"
    else "%.1f MB • %d Notizbücher • %d Ordner".format(Locale.GERMANY, mb, notes, folders)
    // The bar is full at 100 MB
    LinearProgressIndicator(
        progress = { (bytes / (100f * 1024 * 1024)).coerceIn(0f, 1f) },
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)),
        trackColor = MaterialTheme.colorScheme.surfaceVariant,
        drawStopIndicator = {}
    )
    Spacer(Modifier.height(8.dp))
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(8.dp))
    // Cleanup runs in the caller's scope, not a scope tied to this card. The figures shown change
    // only when the caller passes a new triple.
    OutlinedButton(
        onClick = { scope.launch { autoCleanTrash() } },
        shape = RoundedCornerShape(14.dp)
    ) {
    }
}
