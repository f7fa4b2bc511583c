/*
 * Picks the top-level layout from the available width: under 600dp the content sits in a Material
 * Scaffold with a bottom bar, and at 600dp or wider a sidebar, a divider and the content share one
 * row. The sidebar's state lives here and is handed down with callbacks that change it: a collapse
 * flag kept in AppPrefs, the folder list from NotesApp.repo, and the set of expanded folder ids.
 * The folder list reloads when the destination or collapse flag changes. The current folder's path
 * is added to the expanded set whenever that folder or the list changes.
 */
package com.brironor.app.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brironor.app.NotesApp
import com.brironor.app.model.Folder
import com.brironor.app.model.NavDestination
import com.brironor.app.util.AppPrefs

/**
 * Top-level scaffold.
 *
 * - Wide (>= 600dp): persistent left sidebar with collapse toggle and
 *   a folder tree (with caret expand).
 * - Compact (< 600dp): main content + bottom navigation bar.
 */
@Composable
fun AppScaffold(
    selected: NavDestination,
    onNavigate: (NavDestination) -> Unit,
    currentFolderId: String?,
    onFolderNavigate: (String?) -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    val context = LocalContext.current
    // Read from AppPrefs only on first composition; after that the remembered value rules, and
    // each toggle writes it back.
    var collapsed by remember { mutableStateOf(AppPrefs.sidebarCollapsed(context)) }

    // Sidebar tree state
    var folders by remember { mutableStateOf<List<Folder>>(emptyList()) }
    // Only grows from the effect below, so a user's own collapse lasts until that folder's path is
    // merged in again.
    var expandedIds by remember { mutableStateOf<Set<String>>(emptySet()) }

    // Keyed on destination and collapse flag, so each navigation or sidebar toggle refetches the
    // list from the repository.
    LaunchedEffect(selected, collapsed) {
        folders = NotesApp.repo.listFolders()
    }
    // Keyed on Unit, so it runs only when AppScaffold enters the composition.
    LaunchedEffect(Unit) {
        folders = NotesApp.repo.listFolders()
    }
    // Expand every ancestor of the current folder so it is visible in the tree.
    LaunchedEffect(currentFolderId, folders) {
        // A null id leaves the expanded set untouched.
        if (currentFolderId != null) {
            val path = NotesApp.repo.getFolderPath(currentFolderId)
            // Union, not replacement: with {a} expanded and a path of ids [r, s], the set becomes
            // {a, r, s}, keeping folders the user opened.
            expandedIds = expandedIds + path.map { it.id }.toSet()
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wide = maxWidth >= 840.dp
        // Every width of 600dp or more falls through to the sidebar layout.
        val compact = maxWidth < 600.dp
        if (compact) {
            // Zero insets keep the Scaffold from adding system-bar padding, so its padding covers
            // only the bottom bar.
            Scaffold(
                bottomBar = { AppScaffoldBottomBar(selected, onNavigate) },
                containerColor = MaterialTheme.colorScheme.background,
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
            ) { padding ->
                AppScaffoldContent(padding, content)
            }
            // Ends this branch early so the sidebar row is not also composed.
            return@BoxWithConstraints
        }

        // Wide layout: collapsible sidebar.
        Row(Modifier.fillMaxSize()) {
            // Toggling flips the state first, then saves the new value; a folder click sets the
            // folder before switching to MY_FILES.
            Sidebar(
                selected = selected,
                collapsed = collapsed,
                onToggleCollapsed = {
                    collapsed = !collapsed
                    AppPrefs.setSidebarCollapsed(context, collapsed)
                },
                onNavigate = onNavigate,
                folders = folders,
                expandedFolderIds = expandedIds,
                onToggleFolder = { id ->
                    expandedIds = if (id in expandedIds) expandedIds - id else expandedIds + id
                },
                onFolderClick = { id ->
                    onFolderNavigate(id)
                    onNavigate(NavDestination.MY_FILES)
                },
                currentFolderId = currentFolderId,
            )
            VerticalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f))
            // The theme's background and content colour, as the compact layout's Scaffold gives them.
            Surface(Modifier.weight(1f).fillMaxHeight(), color = MaterialTheme.colorScheme.background) {
                // Nothing overlays the content in this layout, so it gets zero padding.
                content(PaddingValues(0.dp))
            }
        }
    }
}

/** The compact layout's bottom bar: the scrolling row of destination chips on a surface. */
@Composable
private fun AppScaffoldBottomBar(selected: NavDestination, onNavigate: (NavDestination) -> Unit) {
    Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 3.dp) {
        NavigationBarContent(selected, onNavigate)
    }
}

/** Keeps the content above the bottom bar; the content itself gets no further padding. */
@Composable
private fun AppScaffoldContent(padding: PaddingValues, content: @Composable (PaddingValues) -> Unit) {
    // The Scaffold's padding is applied here once, which is why the content itself gets zero.
    Box(Modifier.fillMaxSize().padding(padding)) {
        content(PaddingValues(0.dp))
    }
}
