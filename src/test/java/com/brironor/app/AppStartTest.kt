package com.brironor.app

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.brironor.app.data.LoadedNotebook
import com.brironor.app.data.Serialization
import com.brironor.app.data.ServerClient
import com.brironor.app.model.NotebookDocument
import com.brironor.app.model.NotebookPage
import com.brironor.app.model.NoteDocument
import com.brironor.app.model.TextDocument
import com.brironor.app.ui.redPdf
import com.brironor.app.ui.savesSettle
import androidx.test.platform.app.InstrumentationRegistry
import com.brironor.app.util.UpdateCheckService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** The app as a user starts it: MainActivity with the launcher's intent, a link or a PDF. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h900dp")
class AppStartTest {
    /**
     * An empty compose rule starts no activity of its own. Each test builds MainActivity through
     * start(), and the rule only finds the content that activity composes.
     */
    val rule = createEmptyComposeRule()
    // the note screens save when their activity closes; those writes end before the next test
    @get:Rule val rules: RuleChain = RuleChain.outerRule(savesSettle).around(rule)
    private val context get() = NotesApp.appContext
    /**
     * The property is read when the test class is constructed, so every test fails right away if
     * brironor.stub.data is unset.
     */
    private val versionFile = File(System.getProperty("brironor.stub.data")!!, "version.json")
    /**
     * start() sets this so close() can tear down the activity started last. A test that starts the
     * app twice has to destroy the earlier activity itself.
     */
    private var controller: ActivityController<MainActivity>? = null

    /**
     * The test moves the app's clocks itself (see [waitFor]); left to run on their own, Compose's
     * would wait on the running screen's frames forever.
     */
    @Before
    fun clockByHand() { rule.mainClock.autoAdvance = false }

    @After
    fun close() {
        // Deleting the file keeps an update offered in one test from showing its dialog in the
        // next.
        versionFile.delete()
        // The value is null when a test never started an activity, and then nothing is torn down.
        controller?.pause()?.stop()?.destroy()
    }

    private fun start(uri: String? = null): ActivityController<MainActivity> {
        val intent = if (uri == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // setup() takes the activity through create, start, resume and visible, so it is on screen
        // when start returns.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controller = it }
    }

    /** Lets the app's clocks run on (frames, delayed work) until [done]. */
    private fun waitUntil(done: () -> Boolean) = rule.waitUntil(15_000) {
        // what the platform does each frame: state written outside a composition is applied
        Snapshot.sendApplyNotifications()
        // Each poll moves the Compose clock and the main looper by the same 100 ms, so frames and
        // posted or delayed main-thread work advance in step.
        rule.mainClock.advanceTimeBy(100)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        done()
    }

    /**
     * Matches substrings across all nodes and accepts any number of matches. Text that appears
     * twice, in a row and in the sidebar, still counts as shown here, where onNodeWithText would
     * fail.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = waitUntil { shows(text) }

    @Test
    fun startShowsHome() {
        start()
        waitFor("Startseite")
    }

    /** Uploads [json] as another device shares it, starts the app with its link and imports it. */
    private fun importByLink(json: String, short: Boolean = false): String {
        val client = ServerClient()
        // The id from the upload response becomes the imported note's collabId, which importedType
        // later looks for.
        val id = runBlocking { client.uploadNote("Geteilt", json, null, null).getString("id") }
        // With short set, the link carries the short id from createShortURL instead of the note
        // id. The app must resolve it back, since the check still expects collabId == id.
        val link = if (short) runBlocking { client.createShortURL(id)!!.getString("shortId") } else id
        // the id stands in a query parameter with an empty name
        start("brironor://open?=$link")
        // Confirms the import prompt. The caller then waits for the opened editor.
        rule.onNodeWithText("Importieren").performClick()
        return id
    }

    /** The imported note's type, read once no save is mid-write. */
    private fun importedType(id: String): String {
        var type: String? = null
        // singleOrNull gives null both when no note matches and when more than one does, so a
        // duplicated import keeps this wait polling until it times out.
        waitUntil { type = runBlocking { NotesApp.repo.listNotes() }.singleOrNull { it.collabId == id }?.type; type != null }
        return type!!
    }

    @Test
    fun aCanvasLinkImportsAndOpensTheNote() {
        // An empty canvas document. "Hintergrund" is the marker the test waits for once the canvas
        // editor is open.
        val id = importByLink(Serialization.documentToJson(NoteDocument()).toString())
        waitFor("Hintergrund")
        assertEquals("canvas", importedType(id))
    }

    @Test
    fun aNotebookShortLinkImportsAndOpensTheNotebook() {
        // Two pages, so the notebook view shows the "S. 2" label the test waits for.
        val nb = NotebookDocument(mutableListOf(NotebookPage(), NotebookPage()))
        val id = importByLink(JSONObject().put("notebook", Serialization.notebookToJson(nb)).toString(), short = true)
        waitFor("S. 2")
        assertEquals("notebook", importedType(id))
    }

    @Test
    fun aTextLinkImportsAndOpensTheDocument() {
        // The page text doubles as the marker: seeing "Hallo Welt" shows that the text editor
        // opened the imported content.
        val id = importByLink(Serialization.textDocumentToJson(TextDocument(pages = mutableListOf("Hallo Welt"))).toString())
        waitFor("Hallo Welt")
        assertEquals("text", importedType(id))
    }

    @Test
    fun aLinkToTheRunningAppWithAnUnknownIdFails() {
        // The activity is already up at the home screen before the link arrives, so the link
        // reaches onNewIntent rather than onCreate.
        val activity = start()
        waitFor("Startseite")
        // the running app gets the link as a new intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity.get(), Intent(Intent.ACTION_VIEW, Uri.parse("brironor://open?=gibt-es-nicht-1234")))
        waitFor("Notiz importieren")
        rule.onNodeWithText("Importieren").performClick()
        // The server knows no such id, and the app puts the HTTP 404 into its failure message.
        waitFor("Import fehlgeschlagen: Notiz nicht gefunden (HTTP 404)")
    }

    @Test
    fun aPdfOpensAsANotebookOfItsPages() {
        // Writes a three-page PDF into the cache directory and opens it through its file URI.
        val pdf = redPdf(context.cacheDir, pages = 3)
        start(Uri.fromFile(pdf).toString())
        waitFor("„seiten“ als Dokument in BriroNor öffnen?")
        rule.onNodeWithText("Ja, öffnen").performClick()
        // the import writes the note while the test reads it: a read mid-write sees no note
        var note: LoadedNotebook? = null
        // single() throws while no note or more than one note exists, and runCatching turns that
        // into null. The wait keeps polling until a notebook with all three pages has been stored.
        waitUntil { note = runCatching { runBlocking { NotesApp.repo.loadNotebook(NotesApp.repo.listNotes().single().id) } }.getOrNull(); note?.notebook?.pages?.size == 3 }
        assertEquals("seiten" to "notebook", note!!.meta.title to note!!.meta.type)
    }

    @Test
    fun aNoteOpenedAgainShowsWhatFilesChangedAndKeepsIt() {
        // The folder is created in the repository before the app starts, so the file list shows it
        // with no UI steps.
        val archive = runBlocking { NotesApp.repo.createFolder("Archiv") }
        start()
        waitFor("Startseite")
        rule.onNodeWithText("Meine Dateien").performClick()
        waitFor("Archiv")
        rule.onNodeWithContentDescription("Neu").performClick()
        waitFor("Neue Notiz")
        rule.onNodeWithText("Neue Notiz").performClick()
        waitFor("Hintergrund")
        rule.onNodeWithContentDescription("Zurück").performClick()
        // Opens a row's overflow menu through the "Mehr" button whose parent carries the row's
        // text, picks the item and waits until its dialog is composed.
        fun menu(row: String, item: String) {
            val more = hasContentDescription("Mehr") and hasParent(hasText(row))
            waitUntil { rule.onAllNodes(more).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(more).performClick()
            waitFor(item)
            rule.onNodeWithText(item).performClick()
            waitUntil { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
        }
        menu("Neue Notiz", "Umbenennen")
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Skizze")
        rule.onNodeWithText("OK").performClick()
        menu("Skizze", "Verschieben")
        rule.onNode(hasText("Archiv") and hasAnyAncestor(isDialog())).performClick()
        // After the move the note leaves the current list, so "Skizze" is gone until Archiv is
        // opened.
        waitUntil { !shows("Skizze") }
        rule.onNode(hasText("Archiv") and hasText("Ordner", substring = true)).performClick() // the row, not the sidebar's
        waitFor("Skizze")
        rule.onNodeWithText("Skizze").performClick()
        waitFor("Hintergrund")
        // The editor's title field shows the new name, so the rename reached the stored note.
        rule.onNode(hasSetTextAction() and hasText("Skizze")).assertExists()
        rule.onNodeWithContentDescription("Zurück").performClick()
        waitFor("Skizze")
        // read once no save is mid-write
        waitUntil { runCatching { runBlocking { NotesApp.repo.listNotes() } }.getOrNull()?.singleOrNull()?.run { title == "Skizze" && folderId == archive.id } == true }
    }

    @Test
    fun recentListsTheNotesAndFavouritesOpenAFolderInFiles() {
        // Seeds a plain note, a favourited text note and a favourited folder with one note inside
        // it, all before the app starts.
        runBlocking {
            val repo = NotesApp.repo
            repo.createNote("Einkauf")
            repo.toggleFavorite(repo.createTextNote("Brief").id)
            val folder = repo.createFolder("Projekte")
            repo.setFolderFavorite(folder.id, true)
            repo.createNote("Entwurf", folder.id)
        }
        start()
        waitFor("Startseite")
        rule.onNodeWithText("Zuletzt verwendet").performClick()
        // Waits until the "Zuletzt geöffnet" section of the home screen is replaced by the recent
        // list showing both top-level notes.
        waitUntil { !shows("Zuletzt geöffnet") && shows("Brief") && shows("Einkauf") }
        rule.onNodeWithText("Einkauf").performClick()
        waitFor("Hintergrund")
        rule.onNodeWithContentDescription("Zurück").performClick()
        waitFor("Einkauf")
        rule.onNode(hasText("Favoriten") and hasClickAction()).performClick() // the sidebar's
        val chip = hasText("Projekte") and hasAnyAncestor(hasScrollToIndexAction()) // not the sidebar's folder
        // The favourites view must show the favourited folder as a chip and no longer show the
        // unfavourited note "Einkauf".
        waitUntil { rule.onAllNodes(chip).fetchSemanticsNodes().isNotEmpty() && !shows("Einkauf") }
        rule.onNodeWithText("Brief").assertExists()
        rule.onNode(chip).performClick()
        // "Entwurf" lives only in Projekte, so seeing it shows that the chip opened that folder.
        waitFor("Entwurf")
    }

    @Test
    fun anOfferedUpdateIsDismissedOrAsksForPermissionAndReportsAFailedDownload() {
        // An optional update. The app offers it in a dialog at start, and "Später" dismisses it.
        versionFile.writeText("""{"versionCode":84,"versionName":"26.09.84","releaseNotes":"Neu","mandatory":false}""")
        start()
        waitFor("BriroNor 26.09.84 ist verfügbar.")
        rule.onNodeWithText("Später").performClick()
        waitUntil { !shows("Neue Version verfügbar") }
        // The first activity is torn down here because the next start() overwrites controller, and
        // close() only reaches the newer activity.
        controller!!.pause().stop().destroy()

        // The same version, now mandatory: the dialog drops the "Später" button.
        versionFile.writeText("""{"versionCode":84,"versionName":"26.09.84","releaseNotes":"","mandatory":true}""")
        start()
        waitFor("Update erforderlich")
        rule.onNodeWithText("Später").assertDoesNotExist()
        rule.onNodeWithText("Jetzt aktualisieren").performClick()
        waitFor("Bitte erlaube „Unbekannte Quellen“")
        // Without install permission the app sends the user to the unknown-sources settings page,
        // read here as the next activity started.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(context as android.app.Application).nextStartedActivity.action)
        // with the permission, the download fails: the stand-in holds no app.apk
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // This second try runs with the permission granted, so it goes on to the download.
        rule.onNodeWithText("Jetzt aktualisieren").performClick()
        waitFor("Download fehlgeschlagen. Prüfe deine Verbindung.")
    }

    @Test
    fun theBackgroundCheckStartsAfterTheFirstAndNotifiesANewerVersion() {
        start()
        waitFor("Startseite")
        // Waits until the app has asked to start a service, then checks that this service is
        // UpdateCheckService.
        waitUntil { shadowOf(context as android.app.Application).peekNextStartedService() != null }
        assertEquals(UpdateCheckService::class.java.name, shadowOf(context as android.app.Application).nextStartedService.component!!.className)

        val nm = context.getSystemService(NotificationManager::class.java)
        // No version file has been written yet, so this check posts nothing.
        runBlocking { UpdateCheckService.checkAndNotify(context) }
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        versionFile.writeText("""{"versionCode":85,"versionName":"26.10.85","releaseNotes":"","mandatory":false}""")
        // A new versionCode passes the notifiedVersionCode check, so exactly one notification is
        // posted, naming the version in its text.
        runBlocking { UpdateCheckService.checkAndNotify(context) }
        val shown = shadowOf(nm).allNotifications.single()
        assertEquals("BriroNor 26.10.85 ist verfügbar.", shadowOf(shown).contentText)
    }
}
