/*
 * Drives AppScaffold with its destination and open folder held in test-side Compose state, so the
 * callbacks it receives update that state and recompose. Below 600dp a bottom bar and from 600dp a
 * sidebar must each reach all eleven destinations in navOrder. Further tests cover the stored
 * collapse state of the sidebar and a folder tree that opens a folder in Files and keeps it across
 * navigation. The last test checks theme changes made through ThemeManager.
 */
package com.brironor.app.ui.shell

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.brironor.app.NotesApp
import com.brironor.app.model.NavDestination
import com.brironor.app.ui.files.FilesScreen
import com.brironor.app.ui.theme.BriroNorTheme
import com.brironor.app.ui.theme.ThemeManager
import com.brironor.app.util.AppPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val rule = createComposeRule()
    private val ctx get() = NotesApp.appContext
    /**
     * Compose state, so writes from AppScaffold's callbacks trigger recomposition of the content
     * lambda.
     */
    private var dest by mutableStateOf(NavDestination.HOME)
    private var folderId by mutableStateOf<String?>(null)

    /** AppScaffold as Root hosts it; Files shows the folder Root keeps, every other page its name. */
    private fun showScaffold() = rule.setContent {
        AppScaffold(dest, { dest = it }, folderId, { folderId = it }) {
            // Every other destination renders "Seite" plus its name, which openEach looks for to
            // confirm that the page switched.
            if (dest == NavDestination.MY_FILES) FilesScreen({}, {}, {}, folderId, { folderId = it })
            else Text("Seite ${dest.name}")
        }
    }

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.waitForIdle(); rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * zip pairs labels with navOrder by position and stops at the shorter list. The labels must
     * therefore follow navOrder and name all eleven destinations, or some go unchecked.
     */
    private fun openEach(labels: List<String>) = labels.zip(navOrder).forEach { (label, d) ->
        rule.onNodeWithText(label).performScrollTo().performClick()
        rule.onNodeWithText("Seite ${d.name}").assertExists()
    }
    private val navOrder = listOf(NavDestination.HOME, NavDestination.MY_FILES, NavDestination.RECENT, NavDestination.FAVORITES,
        NavDestination.AI_CHAT, NavDestination.QR_CODE, NavDestination.LINK_SHORTENER, NavDestination.SHARE,
        NavDestination.SHARED, NavDestination.TRASH, NavDestination.SETTINGS)

    @Test
    fun bottomBarUnder600dpOpensEveryDestination() {
        // No qualifier is set here, and the test relies on the default window being under 600dp,
        // where the bottom bar shows short labels.
        rule.setContent { AppScaffold(dest, { dest = it }, null, {}) { Text("Seite ${dest.name}") } }
        openEach(listOf("Home", "Dateien", "Zuletzt", "Favoriten", "KI Chat", "QR Code", "Kürzen", "Freigaben", "Geteilt", "Papierkorb", "Setup"))
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun sidebarFrom600dpOpensEveryDestination() {
        rule.setContent { AppScaffold(dest, { dest = it }, null, {}) { Text("Seite ${dest.name}") } }
        // The sidebar shows each destination's own label, so the list is derived from navOrder
        // rather than written out.
        openEach(navOrder.map { it.label })
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun sidebarStartsAsStoredAndStoresEachToggle() {
        // Stored as collapsed before composing, so the sidebar must start collapsed with its
        // expand control on the logo.
        AppPrefs.setSidebarCollapsed(ctx, true)
        showScaffold()
        rule.onNodeWithContentDescription("Northwind Labs Logo – Ausklappen").performClick()
        // Each toggle is written to AppPrefs at once, so it is checked without waiting.
        assertFalse(AppPrefs.sidebarCollapsed(ctx))
        rule.onNodeWithContentDescription("Einklappen").performClick()
        assertTrue(AppPrefs.sidebarCollapsed(ctx))
        // Even when collapsed, the trash entry must still be reachable through its content
        // description.
        rule.onNodeWithContentDescription("Papierkorb").assertExists()
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun folderTreeExpandsAndOpensTheFolderInFilesWhichSurvivesNavigation() {
        // Builds a two-level folder tree with one note in the inner folder, which gives the opened
        // folder visible content to wait for.
        val school = runBlocking { NotesApp.repo.createFolder("Schule") }
        val maths = runBlocking { NotesApp.repo.createFolder("Mathe", school.id) }
        runBlocking { NotesApp.repo.createNote("Bruchrechnung", maths.id) }
        showScaffold()
        waitForText("Schule")
        // The expand chevron is the clickable node whose parent carries the folder name.
        val chevron = rule.onNode(hasClickAction() and hasParent(hasText("Schule")))
        rule.onNodeWithText("Mathe").assertDoesNotExist()
        // The clicks open, close and open the folder again, and the child folder must appear and
        // disappear each time.
        chevron.performScrollTo().performClick()
        rule.onNodeWithText("Mathe").assertExists()
        chevron.performScrollTo().performClick()
        rule.onNodeWithText("Mathe").assertDoesNotExist()
        chevron.performScrollTo().performClick()
        rule.onNodeWithText("Mathe").performScrollTo().performClick()
        // Clicking a folder in the tree must both switch to MY_FILES and set folderId to that
        // folder.
        assertEquals(NavDestination.MY_FILES to maths.id, dest to folderId)
        waitForText("Bruchrechnung")
        // away and back: Files still shows the folder
        rule.onNodeWithText("Startseite").performScrollTo().performClick()
        rule.onNodeWithText("Meine Dateien").performScrollTo().performClick()
        waitForText("Bruchrechnung")
        assertEquals(maths.id, folderId)
    }

    @Test
    fun themeModeAndAccentRecolourTheAppAndAreStored() {
        var colors: ColorScheme? = null
        rule.setContent { BriroNorTheme { colors = MaterialTheme.colorScheme } }
        rule.runOnIdle { ThemeManager.setThemeMode(ctx, "dark"); ThemeManager.setAccentColor(ctx, 0xFF10B981.toInt()) }
        // The separate runOnIdle sees the recomposed scheme. Luminance below 0.5 counts as dark
        // and above 0.5 as light.
        rule.runOnIdle { assertTrue(colors!!.background.luminance() < 0.5f); assertEquals(Color(0xFF10B981), colors!!.primary) }
        rule.runOnIdle { ThemeManager.setThemeMode(ctx, "light") }
        rule.runOnIdle { assertTrue(colors!!.background.luminance() > 0.5f) }
        // Both settings must be persisted, with the accent unchanged by the later mode switch.
        assertEquals("light" to 0xFF10B981.toInt(), AppPrefs.themeMode(ctx) to AppPrefs.accentColor(ctx))
        // Resets mode and accent after the checks, so later code starts from system mode and this
        // accent rather than the values set here.
        ThemeManager.setThemeMode(ctx, "system"); ThemeManager.setAccentColor(ctx, 0xFF1F6FEB.toInt())
    }
}
