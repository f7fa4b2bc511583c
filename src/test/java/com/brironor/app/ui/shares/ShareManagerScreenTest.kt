/*
 * Covers share entries stored in an older format. The test seeds the preferences file directly,
 * opens ShareManagerScreen, and checks both what is listed and how the stored entry was rewritten.
 * It then opens, copies and deletes that share, checking the started intent, the clipboard, the
 * stored set and the server.
 */
package com.brironor.app.ui.shares

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brironor.app.NotesApp
import com.brironor.app.data.ServerClient
import com.brironor.app.ui.theme.BriroNorTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareManagerScreenTest {
    @get:Rule val rule = createComposeRule()
    private val ctx get() = NotesApp.appContext

    @Test
    fun legacySharesAreMigratedListedOpenedCopiedAndDeleted() {
        val id = runBlocking { ServerClient().uploadNote("Alt|Titel", "{}", null, null).getString("id") }
        val prefs = ctx.getSharedPreferences("brironor_prefs", Context.MODE_PRIVATE)
        // the old format kept the raw title, "|" included
        prefs.edit().putStringSet("share_ids", setOf("$id|Alt|Titel|42")).commit()
        rule.setContent { BriroNorTheme { ShareManagerScreen(onBack = {}) } }
        rule.onNodeWithText("Alt|Titel").assertExists()
        // The seeded entry splits on "|" into four parts. After migration it must split into
        // exactly three, so the title can no longer hold a raw "|".
        assertEquals(3, prefs.getStringSet("share_ids", null)!!.single().split("|").size)
        val link = "https://share-host.example/n/$id"
        rule.onNodeWithContentDescription("Öffnen").performClick()
        // Robolectric records started activities instead of launching them, and
        // nextStartedActivity returns the intent the open button sent.
        val opened = shadowOf(NotesApp.appContext as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(link, opened.dataString)
        rule.onNodeWithContentDescription("Link kopieren").performClick()
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(link, clip.getItemAt(0).text.toString())
        rule.onNodeWithContentDescription("Löschen").performClick()
        // The wait polls for up to 5000 ms until the row is gone, and only then is the stored set
        // checked for emptiness.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Alt|Titel")).fetchSemanticsNodes().isEmpty() }
        assertTrue(prefs.getStringSet("share_ids", null)!!.isEmpty())
        assertTrue(runCatching { runBlocking { ServerClient().fetchNoteData(id) } }.isFailure)
    }

    @Test
    fun aLegacyTitleThatAlsoReadsAsBase64IsMigratedAsText() {
        val prefs = ctx.getSharedPreferences("brironor_prefs", Context.MODE_PRIVATE)
        // Nothing is uploaded here, since only the rewrite of the entry is checked.
        prefs.edit().putStringSet("share_ids", setOf("n1|Test|42")).commit()
        rule.setContent { BriroNorTheme { ShareManagerScreen(onBack = {}) } }
        rule.onNodeWithText("Test").assertExists()
        assertEquals(setOf("n1|VGVzdA|42"), prefs.getStringSet("share_ids", null))
    }
}
