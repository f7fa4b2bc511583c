/*
 * Draws one folder entry as a row: a rounded badge with a folder icon, then the folder name above
 * a caption showing when it was last updated. The folder's color tints both the icon and the badge
 * background, giving each folder one accent. It keeps no state and reads only the given Folder.
 */
package com.brironor.app.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brironor.app.model.Folder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun FolderRowContent(folder: Folder) {
    Row(
        modifier = Modifier
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge uses the folder color at 15% opacity so the full-strength icon tint stays
        // readable on it; clipping before the background gives the fill rounded corners.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(folder.color).copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            // A null description marks the icon as decorative, since the folder name beside it
            // already identifies the row.
            Icon(
                imageVector = Icons.Filled.Folder,
                contentDescription = null,
                tint = Color(folder.color)
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the badge and spacer.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(folder.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            // updatedAt goes into Date as epoch milliseconds and is shown in the default locale
            // and time zone with a zero-padded day and month, so day 5 of month 3 reads 05.03
            // before the year.
            Text(
                text = "Ordner • ${SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(folder.updatedAt))}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
