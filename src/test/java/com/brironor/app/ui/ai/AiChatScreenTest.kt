/*
 * Runs AiChatScreen inside BriroNorTheme through the Compose test rule and drives it as a user
 * would. Each test types into the only text field, presses the send button beside it, and waits
 * for answer text to appear. The tests cover a streamed answer, choosing a model from the server's
 * list, and the fallback from a refused stream to a one-shot call. They also cover the chat list:
 * creating, switching and deleting chats, plus their encrypted local storage and server sync.
 * Answers are recognised by the text the server returns, which names the model, the history length
 * and the word count of the last message.
 */
package com.brironor.app.ui.ai

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.brironor.app.NotesApp
import com.brironor.app.data.ai.AiRepository
import com.brironor.app.ui.theme.BriroNorTheme
import com.brironor.app.util.AppPrefs
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiChatScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val ctx get() = NotesApp.appContext

    @Before
    fun show() = rule.setContent { BriroNorTheme { AiChatScreen() } }

    private fun ask(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        // The send button is found as the clickable node that is not itself the input but sits
        // beside it, so the matcher needs no label.
        rule.onNode(hasClickAction() and !hasSetTextAction() and hasAnySibling(hasSetTextAction())).performClick()
    }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun openChatList() = rule.onNode(
        hasClickAction() and hasAnySibling(hasText("BriroNor KI")) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
    ).performClick()

    @Test
    fun anAnswerStreamsIn() {
        ask("Hallo Welt")
        waitFor("[itb1.5:latest, Stand-in] Der Verlauf hat 1 Nachricht, deine letzte hat 2 Wörter: „Hallo Welt“")
    }

    @Test
    fun aModelIsPickedFromTheServersList() {
        rule.onNodeWithText("itb1.5:latest").performClick()
        // the app does not list this model by default: it comes from the server's list
        waitFor("itb3.0:latest")
        rule.onNodeWithText("itb3.0:latest").performClick()
        ask("Hallo")
        waitFor("[itb3.0:latest, Stand-in]")
    }

    @Test
    fun aFailedStreamFallsBackToTheOneShotCall() {
        // the stand-in refuses streamed requests while its data folder holds "stream-off"
        val streamOff = File(System.getProperty("brironor.stub.data"), "stream-off").apply { writeText("") }
        try {
            ask("Hallo")
            waitFor("[itb1.5:latest, Stand-in] Der Verlauf hat 1 Nachricht")
        } finally { streamOff.delete() }
        // The model is set on the view model directly rather than through the picker, so a name
        // the server does not know can be chosen.
        ViewModelProvider(rule.activity)[AiViewModel::class.java].selectModel("unbekannt:latest")
        ask("Noch einmal")
        // both calls refuse an unknown model; the error shown is the one-shot call's
        waitFor("Fehler: Unbekanntes Modell: unbekannt:latest")
    }

    @Test
    fun chatsAreCreatedSwitchedDeletedStoredEncryptedAndSynced() {
        ask("Erste Frage")
        waitFor("„Erste Frage“")
        openChatList()
        rule.onNodeWithText("Neuer Chat").performClick()
        // The new, still empty chat is deleted through the delete icon in its row; the later list
        // steps show that the second question still ends up in a chat of its own, titled after it.
        rule.onNode(hasText("Neuer Chat") and hasAnyChild(hasContentDescription("Chat löschen"))).performClick()
        ask("Zweite Frage")
        waitFor("„Zweite Frage“")
        openChatList()
        rule.onNodeWithText("Erste Frage").performClick()
        waitFor("„Erste Frage“")
        assertFalse(rule.onAllNodes(hasText("„Zweite Frage“", substring = true)).fetchSemanticsNodes().isNotEmpty())
        openChatList()
        rule.onNode(hasContentDescription("Chat löschen") and hasParent(hasText("Zweite Frage"))).performClick()
        // Waits on the repository rather than on the screen, since the deletion is written out
        // asynchronously; chats are titled after their first question.
        rule.waitUntil(5_000) { runBlocking { AiRepository(ctx).loadChats() }.map { it.title } == listOf("Erste Frage") }
        val stored = File(ctx.filesDir, "ai_chats/chats.enc.json")
        // The stored file must not contain a chat title in plain text, which shows that it is
        // written encrypted.
        assertFalse(stored.readText().contains("Erste Frage"))
        val synced = URL("https://notes-sync.example/api/ai/chats/${AppPrefs.deviceId(ctx)}")
        // The server copy is expected to match the local file exactly, so the sync uploads the
        // encrypted content unchanged.
        rule.waitUntil(5_000) { runCatching { synced.readText() }.getOrNull() == stored.readText() }
        // A server blob that does not decrypt leaves the local chats in place.
        (synced.openConnection() as HttpURLConnection).run { requestMethod = "POST"; doOutput = true; outputStream.use { it.write("kaputt".toByteArray()) }; responseCode }
        // After the POST replaced the server copy with bytes that are not valid ciphertext,
        // syncFromServer must still return the local list of one chat.
        assertEquals(listOf("Erste Frage"), runBlocking { AiRepository(ctx).syncFromServer() }.map { it.title })
    }
}
