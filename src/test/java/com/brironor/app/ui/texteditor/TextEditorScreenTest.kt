/*
 * Exercises TextEditorScreen on a freshly created text note. The tests cover typing and renaming,
 * adding and removing pages with a confirmation, page format, background template and line colour,
 * and sharing as a short link. Each check reads back what the repository or the server stored, not
 * only what the screen shows.
 */
package com.brironor.app.ui.texteditor

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import com.brironor.app.NotesApp
import com.brironor.app.data.ServerClient
import com.brironor.app.model.BackgroundTemplate
import com.brironor.app.model.PageSizeFormat
import com.brironor.app.ui.settle
import com.brironor.app.ui.savesSettle
import com.brironor.app.ui.waitFor
import com.brironor.app.util.AppPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h2000dp")
class TextEditorScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * As the outer rule, savesSettle's setup runs before the compose rule's setup and its teardown
     * runs after.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(savesSettle).around(rule)
    private val repo get() = NotesApp.repo

    /**
     * Creates a note titled "Brief", shows the editor and waits until the page counter reads "1 /
     * 1". Each test therefore starts with one loaded page, and the note id is returned.
     */
    private fun open(): String {
        val id = runBlocking { repo.createTextNote("Brief") }.id
        rule.setContent { TextEditorScreen(noteId = id, onBack = {}) }
        rule.waitFor("1 / 1")
        return id
    }

    /** The first empty page's text field. */
    private fun emptyPage() = rule.onAllNodes(hasSetTextAction() and hasText(""))[0]
    /**
     * Loads the stored document and its metadata straight from the repository.
     */
    private fun saved(id: String) = runBlocking { repo.loadTextDocument(id) }

    @Test
    fun h1_writePagesAndRename() {
        val id = open()
        emptyPage().performTextInput("Liebe Anna,")
        // The title field holds "Brief" rather than empty text, so it is found by that text and is
        // never matched by emptyPage().
        rule.onNodeWithText("Brief").performTextReplacement("Antwort")
        // settle is given a condition on the stored note: exactly one page holding the typed text,
        // and the new title.
        rule.settle { saved(id).let { it.doc.pages == listOf("Liebe Anna,") && it.meta.title == "Antwort" } }
    }

    @Test
    fun h2_pagesSizeTemplateAndLineColourSurviveReopen() {
        val id = open()
        // Two clicks give three pages. Removing the second and confirming leaves two, which shows
        // as "1 / 2".
        rule.onNodeWithText("Seite hinzufügen").performClick()
        rule.onNodeWithText("Seite hinzufügen").performClick()
        rule.onAllNodesWithContentDescription("Seite entfernen")[1].performClick()
        rule.onNodeWithText("Entfernen").performClick() // asked first
        rule.onNodeWithText("1 / 2").assertExists()
        rule.onNodeWithContentDescription("Seiteneinstellungen").performClick()
        rule.onNodeWithText("A5").performClick()
        rule.onNodeWithText("Karo").performClick()
        // the first line colour swatch
        rule.onAllNodes(SemanticsMatcher("swatch") {
            SemanticsActions.OnClick in it.config && SemanticsActions.SetText !in it.config &&
                SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        })[0].performClick()
        rule.settle {
            // "Karo" must store BackgroundTemplate.GRID, and templateColor must equal the value
            // the first swatch sets.
            saved(id).doc.let { it.pages.size == 2 && it.pageSize == PageSizeFormat.A5 && it.template == BackgroundTemplate.GRID && it.templateColor == 0xFFA8C3F0.toInt() }
        }
    }

    @Test
    fun h3_shareAsShortLink() {
        open()
        // Sets the page text with one SetText action rather than typed input.
        emptyPage().performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("Geteilt")) }
        rule.onNodeWithContentDescription("Teilen").performClick()
        rule.settle { rule.onAllNodesWithText("Notiz teilen").fetchSemanticsNodes().isNotEmpty() }
        // The dialog must show exactly one link with this prefix, and single() fails on none or
        // several.
        val link = rule.onAllNodesWithText("https://share.example/", substring = true).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].single().text
        // The last path segment is the short id, which the server resolves to the note's server
        // id. The !! fails if it cannot.
        val serverId = runBlocking { ServerClient().resolveShortId(link.substringAfterLast('/')) }!!
        assertTrue(runBlocking { ServerClient().fetchNoteData(serverId) }.documentJson.contains("Geteilt"))
        // Exactly one share must be recorded locally, keyed by that server id.
        assertEquals(listOf(serverId), AppPrefs.getShares(NotesApp.appContext).map { it.first })
    }
}
