/*
 * Robolectric Compose tests that check each SettingsScreen control writes through to AppPrefs,
 * ThemeManager or the repository, reading the stored values back after Compose is idle. Several
 * buttons carry no text, so they are found by structure, as clickable nodes beside a heading or
 * inside a dialog, and picked by index. One test hosts the page in AppScaffold and reads theme
 * colours from modifier inspector data. That data exists only when inspector info is enabled
 * before composition.
 */
package com.brironor.app.ui.settings

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.brironor.app.NotesApp
import com.brironor.app.model.NavDestination
import com.brironor.app.ui.shell.AppScaffold
import com.brironor.app.ui.theme.BriroNorTheme
import com.brironor.app.ui.theme.ThemeManager
import com.brironor.app.util.AppPrefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createComposeRule()
    private val ctx get() = NotesApp.appContext
    private val repo get() = NotesApp.repo

    private fun show() = rule.setContent { BriroNorTheme { SettingsScreen(onBack = {}) } }
    /**
     * Finds the toggleable node sharing a parent with the title; it fails if that parent holds
     * several switches.
     */
    private fun switchBeside(title: String) = rule.onNode(isToggleable() and hasAnySibling(hasText(title)))

    /** The colour of the nearest background modifier behind the layout, as its inspector records it. */
    private fun backgroundBehind(layout: LayoutInfo?): Color? = layout?.let {
        // Takes the first modifier whose inspector name is "background" and whose recorded value
        // is a Color; if there is none, it recurses to the parent layout, and the result is null
        // past the root.
        it.getModifierInfo().firstNotNullOfOrNull { m -> (m.modifier as? InspectableValue)?.takeIf { v -> v.nameFallback == "background" }?.valueOverride as? Color }
            ?: backgroundBehind(it.parentInfo)
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun themeModeAccentAndSidebarAreStored() {
        // Must be set before setContent; otherwise modifiers record no inspector values and
        // backgroundBehind finds nothing.
        isDebugInspectorInfoEnabled = true
        // Captured inside the theme, so the checks compare against the scheme actually in effect
        // after Dunkel.
        var colors: ColorScheme? = null
        // the wide layout, as Root hosts the page
        rule.setContent { BriroNorTheme { colors = MaterialTheme.colorScheme; AppScaffold(NavDestination.SETTINGS, {}, null, {}) { SettingsScreen(onBack = {}) } } }
        rule.onNodeWithText("Dunkel").performClick()
        // the page and its title take the dark theme's background and content colour
        val title = rule.onNode(hasText("Einstellungen") and hasAnySibling(hasContentDescription("Zurück"))).fetchSemanticsNode()
        // The text-layout action fills the list; single() expects exactly one layout for the
        // title.
        val layouts = mutableListOf<TextLayoutResult>().also { title.config[SemanticsActions.GetTextLayoutResult].action!!(it) }
        assertEquals(colors!!.background to colors!!.onBackground, backgroundBehind(title.layoutInfo) to layouts.single().layoutInput.style.color)
        // the accent dots are the clickable nodes without text beside the accent heading
        val dot = hasClickAction() and !isToggleable() and hasAnySibling(hasText("Akzentfarbe – sofort")) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
        // The second accent dot; its colour value is what AppPrefs must store below.
        rule.onAllNodes(dot)[1].performClick()
        switchBeside("Sidebar eingeklappt starten").performClick()
        rule.waitForIdle()
        assertEquals("dark", ThemeManager.themeMode)
        assertEquals("dark", AppPrefs.themeMode(ctx))
        assertEquals(0xFF0EA5E9.toInt(), AppPrefs.accentColor(ctx))
        assertTrue(AppPrefs.sidebarCollapsed(ctx))
    }

    @Test
    fun defaultViewSortAndFingerDrawingAreStored() {
        show()
        // Each control is scrolled into view first, since the page is taller than the screen.
        rule.onNodeWithText("📁 Ordneransicht").performScrollTo().performClick()
        rule.onNodeWithText("Name").performScrollTo().performClick()
        switchBeside("Mit Finger zeichnen").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals("grid", AppPrefs.viewMode(ctx))
        assertEquals("name", AppPrefs.sortOption(ctx))
        assertTrue(AppPrefs.fingerPenEnabled(ctx))
    }

    @Test
    fun pinNeedsFourDigitsAndAMatchingConfirmationBeforeItIsStored() {
        show()
        rule.onNodeWithText("PIN festlegen").performScrollTo().performClick()
        val pin = rule.onNodeWithText("PIN")
        val pin2 = rule.onNodeWithText("PIN bestätigen")
        // the dialog's buttons keep their emptied labels: cancel comes first, save second
        val save = rule.onAllNodes(hasClickAction() and !hasSetTextAction() and hasAnyAncestor(isDialog()))[1]
        // "12a" with "12" must fail the four-digit rule before the match check runs.
        pin.performTextInput("12a")
        pin2.performTextInput("12")
        save.performClick()
        rule.onNodeWithText("Mindestens 4 Ziffern").assertExists()
        pin.performTextReplacement("1234")
        pin2.performTextReplacement("1243")
        save.performClick()
        rule.onNodeWithText("PINs stimmen nicht überein").assertExists()
        // Neither failed attempt may store a PIN.
        assertFalse(AppPrefs.hasPin(ctx))
        pin2.performTextReplacement("12345678")
        // Eight typed digits leave "123456" in the field, so the field keeps at most six
        // characters.
        rule.onNodeWithText("123456").assertExists()
        pin2.performTextReplacement("1234")
        save.performClick()
        rule.onNodeWithText("PIN ist festgelegt").assertExists()
        assertTrue(AppPrefs.verifyPin(ctx, "1234"))
    }

    @Test
    fun storageCardCountsNotesAndFoldersAndCleansOldTrash() {
        val old = runBlocking {
            repo.createFolder("Schule")
            repo.createNote("Eins"); repo.createNotebook("Zwei")
            // The block's last expression makes old the trashed note Alt.
            repo.createNote("Alt").also { repo.moveToTrash(it.id) }
        }
        val meta = File(ctx.filesDir, "trash/${old.id}/note.json")
        val json = JSONObject(meta.readText())
        // Backdates the trash entry by 31 days: 31 × 24 × 3600 × 1000 = 2,678,400,000 ms, which is
        // above Int.MAX_VALUE, so the 31L keeps the arithmetic in Long.
        json.getJSONObject("meta").put("updatedAt", System.currentTimeMillis() - 31L * 24 * 3600 * 1000)
        meta.writeText(json.toString())
        show()
        // The figures count the two live items Eins and Zwei and one folder; Alt in the trash is
        // not counted.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("• 2 Notizbücher • 1 Ordner", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Opening the page alone must not empty the trash.
        assertEquals(listOf(old.id), runBlocking { repo.listTrash() }.map { it.id })
        // the clean-up button keeps its emptied label; it sits beside the figures
        rule.onNode(hasClickAction() and hasAnySibling(hasText("Notizbücher", substring = true))).performScrollTo().performClick()
        rule.waitUntil(5_000) { runBlocking { repo.listTrash() }.isEmpty() }
    }

    @Test
    fun allDataIsSentWithACodeAndRestoredOnlyWithItsPassword() {
        val note = runBlocking { repo.createNote("Vorher") }
        // Stored before sending, so the restore can be shown to bring back the preferences as well
        // as the notes.
        AppPrefs.setSortOption(ctx, "type")
        show()
        rule.onNodeWithText("Auf anderes Gerät senden").performScrollTo().performClick()
        rule.onNodeWithText("Passwort").performTextInput("geheim")
        rule.onNodeWithText("Code erstellen").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Code für das neue Gerät:")).fetchSemanticsNodes().isNotEmpty() }
        val texts = rule.onAllNodes(hasAnyAncestor(isDialog())).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
        // The code is the text node that directly follows its label, in the dialog's semantics
        // order.
        val code = texts[texts.indexOf("Code für das neue Gerät:") + 1]
        runBlocking { repo.moveToTrash(note.id) }
        // The note and the preference are changed after sending, so only a successful restore can
        // bring them back.
        AppPrefs.setSortOption(ctx, "name")
        rule.onNodeWithText("Schließen").performClick()
        rule.onNodeWithText("Von anderem Gerät empfangen").performScrollTo().performClick()
        rule.onNodeWithText("Code").performTextInput(code)
        rule.onNodeWithText("Passwort").performTextInput("falsch")
        rule.onNodeWithText("Empfangen").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Code oder Passwort falsch")).fetchSemanticsNodes().isNotEmpty() }
        // A wrong password restores nothing; the only note is still in the trash.
        assertTrue(runBlocking { repo.listNotes() }.isEmpty())
        rule.onNodeWithText("Passwort").performTextReplacement("geheim")
        rule.onNodeWithText("Empfangen").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Übertragung abgeschlossen", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("Vorher"), runBlocking { repo.listNotes() }.map { it.title })
        // The restore also returns the sort option to the value it had when the code was made.
        assertEquals("type", AppPrefs.sortOption(ctx))
    }

    @Test
    fun versionIsShown() {
        show()
        rule.onNodeWithText("Version 26.08.83 • Build 83").performScrollTo().assertIsDisplayed()
    }
}
