/*
 * Tests TrashScreen and trash cleanup against the real repository. Notes are created and moved to
 * the trash, then restored or deleted for good only after a confirmation. Notes whose stored
 * update time is older than thirty days must be removed when the app starts.
 */
package com.brironor.app.ui.trash

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brironor.app.NotesApp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrashScreenTest {
    @get:Rule val rule = createComposeRule()
    private val repo get() = NotesApp.repo
    private fun trashed(title: String) = runBlocking { repo.createNote(title).also { repo.moveToTrash(it.id) } }
    /**
     * Each poll waits for idle before checking, and the wait fails after 15000 ms.
     */
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); done() }
    /**
     * Matches an action only in the row that also shows the given title, which keeps the identical
     * buttons of the two rows apart.
     */
    private fun button(row: String, action: String) = rule.onNode(hasContentDescription(action) and hasAnySibling(hasText(row)))

    @Test
    fun listsWithThumbnailsRestoresAndDeletesForGoodOnlyAfterConfirming() {
        val old = trashed("Alt")
        val gone = trashed("Weg")
        rule.setContent { TrashScreen(onBack = {}) }
        // Two notes are trashed, so two previews must appear before any action is taken.
        waitFor { rule.onAllNodesWithContentDescription("Vorschau").fetchSemanticsNodes().size == 2 }
        button("Alt", "Wiederherstellen").performClick()
        waitFor { runBlocking { repo.listNotes() }.map { it.id } == listOf(old.id) }
        button("Weg", "Endgültig löschen").performClick()
        // Cancelling the dialog must leave the note in the trash.
        rule.onNodeWithText("Abbrechen").performClick()
        rule.waitForIdle()
        assertEquals(listOf(gone.id), runBlocking { repo.listTrash() }.map { it.id })
        button("Weg", "Endgültig löschen").performClick()
        rule.onNodeWithText("Löschen").performClick()
        waitFor { rule.onAllNodesWithText("Der Papierkorb ist leer.").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(runBlocking { repo.listTrash() }.isEmpty())
    }

    @Test
    fun trashOlderThan30DaysIsCleanedAtStart() {
        val old = trashed("Alt")
        val fresh = trashed("Neu")
        val meta = File(NotesApp.appContext.filesDir, "trash/${old.id}/note.json")
        meta.writeText(JSONObject(meta.readText()).apply {
            // 31 days in milliseconds is 31 × 24 × 3600 × 1000 = 2,678,400,000, which exceeds
            // Int's maximum. The 31L makes the whole product a Long.
            getJSONObject("meta").put("updatedAt", System.currentTimeMillis() - 31L * 24 * 3600 * 1000)
        }.toString())
        (NotesApp.appContext as NotesApp).onCreate() // the app's start
        // The aged note's file must disappear, and the wait gives the cleanup up to 15000 ms.
        waitFor { !meta.exists() }
        rule.setContent { TrashScreen(onBack = {}) }
        waitFor { rule.onAllNodesWithText("Neu").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Alt").assertDoesNotExist()
        // Only the recently trashed note may remain.
        assertEquals(listOf(fresh.id), runBlocking { repo.listTrash() }.map { it.id })
    }
}
