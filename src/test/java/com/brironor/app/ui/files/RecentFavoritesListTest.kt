package com.brironor.app.ui.files

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brironor.app.NotesApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecentFavoritesListTest {
    @get:Rule val rule = createComposeRule()
    private val repo get() = NotesApp.repo
    private var opened: String? = null

    @Test
    fun recentListsChangedNotesAndOpensOne() {
        val older = runBlocking { repo.createNote("Einkauf") }
        runBlocking { repo.createTextNote("Brief") }
        val notes = runBlocking { repo.getRecentNotes(50) } // as Root's Recent screen loads them
        rule.setContent { RecentFavoritesList(title = "Zuletzt verwendet", notes = notes, onOpenNote = { opened = it }) }
        rule.onNodeWithText("Brief").assertExists()
        rule.onNodeWithText("Einkauf").performClick()
        assertEquals(older.id, opened)
    }

    @Test
    fun favouriteNotesOpenAndAFavouriteFolderOpensInFiles() {
        val folder = runBlocking { repo.createFolder("Projekte") }
        val note = runBlocking { repo.createNote("Plan") }
        runBlocking { repo.createNote("Entwurf", folder.id); repo.toggleFavorite(note.id); repo.setFolderFavorite(folder.id, true) }
        val (notes, folders) = runBlocking { repo.getFavoriteNotes() to repo.getFavoriteFolders() }
        var filesFolder by mutableStateOf<String?>(null)
        rule.setContent {
            val id = filesFolder
            if (id == null) RecentFavoritesList("Favoriten", notes, folders, { opened = it }, { filesFolder = it })
            else FilesScreen({}, {}, {}, id)
        }
        rule.onNodeWithText("Entwurf").assertDoesNotExist()
        rule.onNodeWithText("Plan").performClick()
        assertEquals(note.id, opened)
        rule.onNodeWithText("Projekte").performClick()
        rule.waitUntil(15_000) { rule.waitForIdle(); rule.onAllNodes(androidx.compose.ui.test.hasText("Entwurf")).fetchSemanticsNodes().isNotEmpty() }
    }
}
