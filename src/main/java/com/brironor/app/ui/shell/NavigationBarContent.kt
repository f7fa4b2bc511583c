/*
 * Renders a bottom navigation strip as a horizontally scrollable row of tappable icon-and-label
 * chips. NavigationBarContent places one NavChip per destination in a fixed order and hands each
 * chip the current selection and the navigation callback. Each chip compares its own destination
 * with the selection to choose its background and label colour, picks a fixed per-destination icon
 * tint, and reports taps through onNavigate. No selection state is kept here: the caller must pass
 * the new selected value back in for the highlight to move.
 */
package com.brironor.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.brironor.app.model.NavDestination

/**
 * Compact, horizontally scrollable row of icon chips with short labels,
 * one chip per destination.
 */
@Composable
fun NavigationBarContent(
    selected: NavDestination,
    onNavigate: (NavDestination) -> Unit
) {
    // Because horizontalScroll comes before the inset and padding modifiers, that spacing is part
    // of the scrolled content, so the first and last chips keep their 8dp gap from the screen
    // edges at either end of the scroll.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The order of these eleven calls sets the left-to-right chip order; adding a destination
        // also needs a matching branch in the tint lookup below.
        NavChip(selected, onNavigate, NavDestination.HOME, Icons.Filled.Home, "Home")
        NavChip(selected, onNavigate, NavDestination.MY_FILES, Icons.Filled.Folder, "Dateien")
        NavChip(selected, onNavigate, NavDestination.RECENT, Icons.Filled.Schedule, "Zuletzt")
        NavChip(selected, onNavigate, NavDestination.FAVORITES, Icons.Filled.Star, "Favoriten")
        NavChip(selected, onNavigate, NavDestination.AI_CHAT, Icons.Filled.AutoAwesome, "KI Chat")
        NavChip(selected, onNavigate, NavDestination.QR_CODE, Icons.Filled.QrCode, "QR Code")
        NavChip(selected, onNavigate, NavDestination.LINK_SHORTENER, Icons.Filled.Link, "Kürzen")
        NavChip(selected, onNavigate, NavDestination.SHARE, Icons.Filled.Share, "Freigaben")
        NavChip(selected, onNavigate, NavDestination.SHARED, Icons.Filled.DriveFileMove, "Geteilt")
        NavChip(selected, onNavigate, NavDestination.TRASH, Icons.Filled.Delete, "Papierkorb")
        NavChip(selected, onNavigate, NavDestination.SETTINGS, Icons.Filled.Settings, "Setup")
    }
}

/**
 * Draws one chip and keeps no state of its own, so the caller decides what a tap does and which
 * chip counts as selected.
 */
@Composable
private fun NavChip(
    selected: NavDestination,
    onNavigate: (NavDestination) -> Unit,
    dest: NavDestination,
    icon: ImageVector,
    label: String
) {
    // Only the chip whose destination equals selected is highlighted; if selected matches none of
    // the listed destinations, no chip is.
    val isSelected = selected == dest
    val bg = if (isSelected) MaterialTheme.colorScheme.surfaceContainerHigh
             else Color.Transparent
    // Used as a value with no else branch, this when compiles only if every NavDestination case is
    // covered. The tint ignores selection, and AI_CHAT and SHARE share the same colour.
    val tint = when (dest) {
        NavDestination.HOME -> Color(0xFF1F6FEB)
        NavDestination.MY_FILES -> Color(0xFFEAB308)
        NavDestination.RECENT -> Color(0xFFEC4899)
        NavDestination.FAVORITES -> Color(0xFFF97316)
        NavDestination.AI_CHAT -> Color(0xFF8B5CF6)
        NavDestination.QR_CODE -> Color(0xFF0EA5E9)
        NavDestination.LINK_SHORTENER -> Color(0xFF10B981)
        NavDestination.SHARE -> Color(0xFF8B5CF6)
        NavDestination.SHARED -> Color(0xFF6366F1)
        NavDestination.TRASH -> Color(0xFFEF4444)
        NavDestination.SETTINGS -> Color(0xFF6B7280)
    }
    // Clipping before background and clickable rounds both the fill and the press ripple to the
    // 16dp shape, and padding after clickable makes the padded area part of the tap target.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .clickable { onNavigate(dest) }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription leaves the icon out of accessibility output, so the label text
        // below carries the chip's meaning.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = tint
        )
        Spacer(Modifier.height(2.dp))
        // A single line keeps every chip the same height; the selected chip uses onSurface while
        // the others use the dimmer onSurfaceVariant.
        Text(
            text = label,
            color = if (isSelected) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
