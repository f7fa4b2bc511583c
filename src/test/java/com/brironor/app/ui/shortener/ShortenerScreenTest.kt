/*
 * Runs ShortenerScreen against the server client. An empty input must be refused with a message,
 * while a real link must yield a short link that can be copied. That link must exist on the server
 * until the delete button removes it.
 */
package com.brironor.app.ui.shortener

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.brironor.app.NotesApp
import com.brironor.app.data.ServerClient
import com.brironor.app.ui.theme.BriroNorTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShortenerScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun anEmptyLinkIsRefusedAndALinkIsShortenedCopiedAndDeleted() {
        rule.setContent { BriroNorTheme { ShortenerScreen(onBack = {}) } }
        // Clicking with the field still empty must show the error message.
        rule.onNodeWithText("Kürzen").performClick()
        rule.onNodeWithText("Bitte einen Link eingeben").assertExists()
        rule.onNodeWithText("Langer Link").performTextInput("https://example.org/ein/langer/link")
        rule.onNodeWithText("Kürzen").performClick()
        // Matches any text containing the share host prefix, which is the form of the shortened
        // link.
        val short = hasText("https://share-host.example/", substring = true)
        rule.waitUntil(5_000) { rule.onAllNodes(short).fetchSemanticsNodes().isNotEmpty() }
        // Reads the node's single text entry, and single() fails if the node holds more than one.
        val link = rule.onNode(short).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        rule.onNodeWithText("Kopieren").performClick()
        val cm = NotesApp.appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, cm.primaryClip!!.getItemAt(0).text.toString())
        // The short id is the last path segment of the link.
        val shortId = link.substringAfterLast('/')
        // getShortURLQR returns non-null while the short link exists and null after deletion, and
        // that is how the server side is checked.
        assertNotNull(runBlocking { ServerClient().getShortURLQR(shortId) })
        rule.onNodeWithText("Löschen").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Link gelöscht")).fetchSemanticsNodes().isNotEmpty() }
        assertNull(runBlocking { ServerClient().getShortURLQR(shortId) })
    }
}
