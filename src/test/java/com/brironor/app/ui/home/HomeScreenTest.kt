/*
 * Robolectric Compose tests that run HomeScreen against the shared NotesApp repository. Data is
 * seeded with runBlocking before the screen is shown. Two callbacks record which note or folder
 * the screen asks to open. Results arrive after asynchronous repository work, so checks poll with
 * Compose idled on every round.
 */
package com.brironor.app.ui.home

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.brironor.app.NotesApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createComposeRule()
    private val repo get() = NotesApp.repo
    private var openedNote: String? = null
    private var openedFolder: String? = null

    /** Waits for work the screen hands to the main looper, e.g. after the repository returns. */
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); done() }
    /**
     * The first callback receives note ids, the second folder ids, and the third is ignored.
     */
    private fun show() = rule.setContent { HomeScreen({ openedNote = it }, { openedFolder = it }, {}) }

    @Test
    fun sectionsShowFrequentFoldersRecentNotesAndFavourites() {
        val school = runBlocking { repo.createFolder("Schule") }
        val archive = runBlocking { repo.createFolder("Archiv") }
        val fraction = runBlocking { repo.createNote("Bruch", school.id) }
        // Bruch becomes a favourite note and Archiv a favourite folder, so both appear in two
        // sections.
        runBlocking { repo.createNote("Vokabeln", school.id); repo.toggleFavorite(fraction.id); repo.setFolderFavorite(archive.id, true) }
        show()
        waitFor { rule.onAllNodesWithText("Vokabeln").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Bruch").assertCountEquals(2) // recent and favourites
        rule.onAllNodesWithText("Vokabeln").assertCountEquals(1)
        rule.onAllNodesWithText("Archiv").assertCountEquals(2) // frequent folders and favourites
        // onFirst tolerates Schule showing up in more than one section; the click must open the
        // folder itself.
        rule.onAllNodesWithText("Schule").onFirst().performClick()
        assertEquals(school.id, openedFolder)
    }

    @Test
    fun headerSearchFindsNotesByTitle() {
        // The block returns its last expression, so words is the "Englisch Vokabeln" note.
        val words = runBlocking { repo.createNote("Vokabeln"); repo.createNote("Englisch Vokabeln") }
        runBlocking { repo.createNote("Bruch") }
        show()
        rule.onNode(hasSetTextAction()).performTextInput("vokab")
        // Both titles contain "vokab" once case is ignored, which gives the count of 2 in the
        // header.
        waitFor { rule.onAllNodesWithText("Suchergebnisse für „vokab“ – 2").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Bruch").assertCountEquals(0)
        rule.onNodeWithText("Englisch Vokabeln").performClick()
        assertEquals(words.id, openedNote)
    }

    @Test
    @Config(qualifiers = "h900dp") // room for the whole sheet
    fun newSheetCreatesAndOpensEachKind() {
        show()
        rule.onNodeWithText("Neu").performClick()
        rule.onNodeWithText("Neuer Ordner").performClick()
        // The new folder gets the default name and is opened at once, with no naming dialog.
        waitFor { openedFolder != null }
        assertEquals("Neuer Ordner", runBlocking { repo.getFolder(openedFolder!!) }!!.name)
        listOf("Neues Notizbuch" to "notebook", "Neues Dokument" to "text", "Neue Notiz" to "canvas").forEach { (entry, type) ->
            openedNote = null
            rule.onNodeWithText("Neu").performClick()
            rule.onNodeWithText(entry).performClick()
            waitFor { openedNote != null }
            assertEquals(type, runBlocking { repo.noteType(openedNote!!) })
        }
    }
}
