/*
 * Checks the share list end to end against the server client: a note is uploaded and recorded
 * locally as a share, then ShareScreen shows it, copies its link and deletes it. After that the
 * list row, the stored shares and the server copy must all be gone.
 */
package com.brironor.app.ui.share

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brironor.app.NotesApp
import com.brironor.app.data.ServerClient
import com.brironor.app.ui.theme.BriroNorTheme
import com.brironor.app.util.AppPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareScreenTest {
    @get:Rule val rule = createComposeRule()
    private val ctx get() = NotesApp.appContext

    @Test
    fun mySharesShowTheLinkAgainAndDeleteOnTheServerAndInTheList() {
        val id = runBlocking { ServerClient().uploadNote("Mathe", "{}", null, null).getString("id") }
        AppPrefs.addShare(ctx, id, "Mathe")
        rule.setContent { BriroNorTheme { ShareScreen(onBack = {}) } }
        rule.onNodeWithText("Mathe").performClick()
        // The expected link is built from the id the server returned, so the clipboard check
        // passes only if the screen uses that id.
        val link = "https://share-host.example/n/$id"
        rule.onNodeWithText("Link kopieren").performClick()
        // primaryClip is null if nothing was copied, and the !! then fails the test.
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(link, clip.getItemAt(0).text.toString())
        rule.onNodeWithContentDescription("Freigabe löschen").performClick()
        // The wait polls for up to 5000 ms until no node reads the title, and only then are the
        // stored shares checked.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Mathe")).fetchSemanticsNodes().isEmpty() }
        assertTrue(AppPrefs.getShares(ctx).isEmpty())
        // After deletion the fetch must throw, and runCatching turns that into a failure result.
        assertTrue(runCatching { runBlocking { ServerClient().fetchNoteData(id) } }.isFailure)
    }
}
