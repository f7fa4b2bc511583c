/*
 * Draws the navigation sidebar: a fixed header, then a scrollable list of fixed destinations, an
 * optional folder tree, and a settings entry at the bottom. Apart from the scroll position, the
 * caller owns all state that changes on interaction: the selected destination, the collapsed flag,
 * the expanded folder ids and the current folder. The composables here only render that state and
 * report taps through the callbacks. Sidebar calls SidebarItem for each destination, and
 * SidebarItem takes its icon tint from navColor. Sidebar also turns the flat folder list into
 * nested FolderNode values with buildTree and hands them to the recursive FolderTree.
 */
package com.brironor.app.ui.shell

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuOpen
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brironor.app.R
import com.brironor.app.model.Folder
import com.brironor.app.model.NavDestination

/** Navigation sidebar with a gradient background and an animated collapse. */
@Composable
fun Sidebar(
    selected: NavDestination,
    collapsed: Boolean,
    onToggleCollapsed: () -> Unit,
    onNavigate: (NavDestination) -> Unit,
    folders: List<Folder>,
    expandedFolderIds: Set<String>,
    onToggleFolder: (String) -> Unit,
    onFolderClick: (String) -> Unit,
    currentFolderId: String?,
    modifier: Modifier = Modifier,
) {
    // Width eases between 72 dp and 280 dp over 300 ms whenever collapsed flips. The rows below
    // switch layout at once, so only the surface width is animated, not the content.
    val width by animateDpAsState(
        targetValue = if (collapsed) 72.dp else 280.dp,
        animationSpec = tween(300),
        label = "sidebarWidth",
    )
    // Remembered so the list keeps its scroll offset across recompositions.
    val scroll = rememberScrollState()

    Surface(
        modifier = modifier
            .width(width)
            .fillMaxHeight(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
        shadowElevation = 8.dp,
    ) {
        // The background runs from surface at the top to surfaceContainerLow at the bottom, drawn
        // behind the header and the list alike.
        Column(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to MaterialTheme.colorScheme.surface,
                        1f to MaterialTheme.colorScheme.surfaceContainerLow,
                    ),
                ),
        ) {
            // ── Logo / Header ────────────────────────────────────────────
            if (collapsed) {
                // In collapsed mode the header is just the logo, and tapping the logo calls
                // onToggleCollapsed. This is the only expand control this composable offers while
                // collapsed.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(R.drawable.itb_logo),
                        contentDescription = "Northwind Labs Logo – Ausklappen",
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onToggleCollapsed() },
                        contentScale = ContentScale.Fit,
                    )
                }
            } else {
                // The expanded header shows the logo, a title block and a collapse button in one
                // row.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painter = painterResource(R.drawable.itb_logo),
                        contentDescription = "Northwind Labs Logo",
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Fit,
                    )
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) gives the title column all leftover width, so the collapse button
                    // stays at the right edge and long text is ellipsized instead of pushing it
                    // out.
                    Column(Modifier.weight(1f)) {
                        Text(
                            "BriroNor",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                            letterSpacing = (-0.3).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            "Ein Projekt von Northwind Labs",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Calls the same onToggleCollapsed as the collapsed logo; the caller decides
                    // the new value.
                    IconButton(
                        onClick = onToggleCollapsed,
                        modifier = Modifier.size(36.dp),
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.MenuOpen,
                            contentDescription = "Einklappen",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            // The divider sits outside the scrolling column, so it stays fixed under the header
            // while the list scrolls.
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
            )

            // ── Navigation items ─────────────────────────────────────────
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(scroll)
                    .padding(vertical = 8.dp),
            ) {
                // This call order is the on-screen order. Each entry compares its own destination
                // with selected, so at most one of these rows is highlighted for a given selected
                // value.
                SidebarItem(Icons.Filled.Home, "Startseite", NavDestination.HOME, selected, collapsed, onNavigate)
                SidebarItem(Icons.Filled.Folder, "Meine Dateien", NavDestination.MY_FILES, selected, collapsed, onNavigate)
                SidebarItem(Icons.Filled.Schedule, "Zuletzt verwendet", NavDestination.RECENT, selected, collapsed, onNavigate)
                SidebarItem(Icons.Filled.Star, "Favoriten", NavDestination.FAVORITES, selected, collapsed, onNavigate)
                SidebarItem(Icons.Filled.AutoAwesome, "KI Chat", NavDestination.AI_CHAT, selected, collapsed, onNavigate)
                SidebarItem(Icons.Filled.QrCode, "QR Code", NavDestination.QR_CODE, selected, collapsed, onNavigate)
                SidebarItem(Icons.Filled.Link, "Link Kürzen", NavDestination.LINK_SHORTENER, selected, collapsed, onNavigate)
                SidebarItem(Icons.Filled.Share, "Meine Freigaben", NavDestination.SHARE, selected, collapsed, onNavigate)
                SidebarItem(Icons.Filled.DriveFileMove, "Geteilt", NavDestination.SHARED, selected, collapsed, onNavigate)
                SidebarItem(Icons.Filled.Delete, "Papierkorb", NavDestination.TRASH, selected, collapsed, onNavigate)

                // ── Folder tree ──────────────────────────────────────────────
                if (folders.isNotEmpty()) {
                    // Shown only when there is at least one folder; the inset shrinks from 16 dp
                    // to 12 dp in the narrow collapsed layout.
                    HorizontalDivider(
                        Modifier.padding(horizontal = if (collapsed) 12.dp else 16.dp, vertical = 6.dp),
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                    )
                    // The tree is rebuilt from the flat list here and starts at depth 0, so
                    // top-level folders get the base indent only.
                    FolderTree(buildTree(folders), collapsed, expandedFolderIds, onToggleFolder, onFolderClick, currentFolderId, 0)
                }

                Spacer(Modifier.weight(1f))

                // Separates the Settings entry from the destinations and folders above it.
                HorizontalDivider(
                    Modifier.padding(horizontal = if (collapsed) 12.dp else 16.dp),
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                )
                // Settings goes through the same SidebarItem path, so it highlights and tints like
                // the other destinations.
                SidebarItem(Icons.Filled.Settings, "Einstellungen", NavDestination.SETTINGS, selected, collapsed, onNavigate)
            }
        }
    }
}

/**
 * Renders one destination as an icon-only tile when collapsed, or as an icon plus label row
 * otherwise. Any tap reports its destination through onNavigate.
 */
@Composable
private fun SidebarItem(
    icon: ImageVector,
    label: String,
    dest: NavDestination,
    selected: NavDestination,
    collapsed: Boolean,
    onNavigate: (NavDestination) -> Unit,
) {
    // Enum equality, so a destination counts as selected only when it is the exact same value.
    val isSelected = selected == dest
    val bg = if (isSelected) MaterialTheme.colorScheme.surfaceContainerHigh else Color.Transparent
    // Used only for the expanded label; the icon never changes color with selection.
    val contentColor = if (isSelected)
        MaterialTheme.colorScheme.onSurface
    else
        MaterialTheme.colorScheme.onSurfaceVariant
    // The icon tint depends only on the destination, so a selected row differs only in background,
    // text color and weight.
    val iconTint = navColor(dest)

    if (collapsed) {
        // The padding before clip leaves a gap between tiles, while the padding after clickable
        // enlarges the rounded touch and highlight area around the icon.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(bg)
                .clickable { onNavigate(dest) }
                .padding(vertical = 11.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label is passed as contentDescription because no text is visible in this mode.
            Icon(icon, contentDescription = label, Modifier.size(22.dp), tint = iconTint)
        }
    } else {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 3.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(bg)
                .clickable { onNavigate(dest) }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Description is null because the Text next to it already carries the label.
            Icon(icon, null, Modifier.size(20.dp), tint = iconTint)
            Spacer(Modifier.width(12.dp))
            Text(
                label, color = contentColor, style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The when is used as an expression with no else branch, so it must cover every NavDestination
 * value; adding a destination stops compilation until a branch is added here.
 */
private fun navColor(dest: NavDestination) = when (dest) {
    NavDestination.HOME         -> Color(0xFF1F6FEB)
    NavDestination.MY_FILES     -> Color(0xFFEAB308)
    NavDestination.RECENT       -> Color(0xFFEC4899)
    NavDestination.FAVORITES    -> Color(0xFFF97316)
    NavDestination.AI_CHAT      -> Color(0xFF8B5CF6)
    NavDestination.QR_CODE      -> Color(0xFF0EA5E9)
    NavDestination.LINK_SHORTENER -> Color(0xFF10B981)
    NavDestination.SHARE        -> Color(0xFF8B5CF6)
    NavDestination.SHARED       -> Color(0xFF6366F1)
    NavDestination.TRASH        -> Color(0xFFEF4444)
    NavDestination.SETTINGS     -> Color(0xFF6B7280)
}

/** One folder of the sidebar tree with its sub-folders. */
private data class FolderNode(val folder: Folder, val children: List<FolderNode>)

/**
 * Groups folders by parentId, then recursively builds children for each id starting from the
 * null-parent group. Folders whose parentId is neither null nor another folder's id are never
 * reached and so never shown. Siblings are sorted by lowercased name, so "beta", "Alpha" becomes
 * Alpha then beta.
 */
private fun buildTree(folders: List<Folder>): List<FolderNode> {
    val byParent = folders.groupBy { it.parentId }
    fun nodes(parent: String?): List<FolderNode> =
        byParent[parent].orEmpty().sortedBy { it.name.lowercase() }.map { FolderNode(it, nodes(it.id)) }
    /**
     * Folders with a null parentId become the top level of the tree.
     */
    return nodes(null)
}

/**
 * Draws the folder tree recursively, one row per node. It descends into children only when the
 * node's id is in expandedIds, so expansion is driven entirely by the caller's set.
 */
@Composable
private fun FolderTree(
    nodes: List<FolderNode>,
    collapsed: Boolean,
    expandedIds: Set<String>,
    onToggle: (String) -> Unit,
    onClick: (String) -> Unit,
    currentId: String?,
    depth: Int,
) {
    // Selection and expansion are looked up by folder id, so a folder is highlighted only when its
    // id equals currentId.
    nodes.forEach { node ->
        val hasChildren = node.children.isNotEmpty()
        // Checked with in against expandedIds, so the caller's set alone decides whether this
        // node's children are drawn.
        val expanded = node.folder.id in expandedIds
        val isSelected = node.folder.id == currentId
        if (collapsed) {
            // Only top-level folders are shown as icons in the collapsed sidebar
            if (depth == 0) {
                // Only depth 0 renders in collapsed mode, and this mode has no chevron, so nested
                // folders cannot be reached without expanding the sidebar.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else Color.Transparent)
                        .clickable { onClick(node.folder.id) }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Tinted with the folder's own color value rather than a theme color.
                    Icon(Icons.Filled.Folder, null, Modifier.size(16.dp), tint = Color(node.folder.color))
                }
            }
        } else {
            // The indent grows 12 dp per level: depth 0 starts at 8 dp, depth 2 at 8 + 2 × 12 = 32
            // dp.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = (8 + depth * 12).dp, end = 8.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isSelected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                    .clickable { onClick(node.folder.id) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chevron has its own 20 dp button, so tapping it calls onToggle while a tap
                // elsewhere on the row calls onClick.
                if (hasChildren) {
                    IconButton(onClick = { onToggle(node.folder.id) }, Modifier.size(20.dp)) {
                        Icon(
                            if (expanded) Icons.Filled.ExpandMore else Icons.Filled.ChevronRight,
                            null, Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    // The 20 dp spacer matches the chevron button's width, so leaf folders line up
                    // with folders that have children.
                    Spacer(Modifier.width(20.dp))
                }
                Icon(Icons.Filled.Folder, null, Modifier.size(16.dp), tint = Color(node.folder.color))
                Spacer(Modifier.width(6.dp))
                // weight(1f) lets the name take the rest of the row, and it ellipsizes after one
                // line.
                Text(
                    node.folder.name,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
            // Children render only when this node has them and its id is expanded.
            if (hasChildren && expanded) {
                // Recurses one level deeper; false is passed for collapsed because this branch is
                // reached only in the expanded sidebar.
                FolderTree(node.children, false, expandedIds, onToggle, onClick, currentId, depth + 1)
            }
        }
    }
}
