package com.brironor.app

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brironor.app.data.Serialization
import com.brironor.app.data.ServerClient
import com.brironor.app.model.NotebookDocument
import com.brironor.app.model.NotebookPage
import com.brironor.app.model.NoteDocument
import com.brironor.app.model.TextDocument
import com.brironor.app.ui.redPdf
import com.brironor.app.util.UpdateCheckService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app as a user starts it: MainActivity with the launcher's intent, a link or a PDF. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context get() = NotesApp.appContext
    private val versionFile = File(System.getProperty("brironor.stub.data")!!, "version.json")
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun close() {
        versionFile.delete()
        controller?.pause()?.stop()?.destroy()
    }

    private fun start(uri: String? = null): ActivityController<MainActivity> {
        val intent = if (uri == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controller = it }
    }

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startShowsHome() {
        start()
        waitFor("Startseite")
        rule.onNodeWithText("Dateien").assertExists()
    }

    @Test
    fun linksImportCanvasNotebookAndTextNotesAndAnUnknownIdFails() {
        val client = ServerClient()
        val (canvasId, notebookId, textId) = runBlocking {
            listOf(
                "Skizze" to Serialization.documentToJson(NoteDocument()).toString(),
                "Heft" to JSONObject().put("notebook", Serialization.notebookToJson(NotebookDocument(mutableListOf(NotebookPage(), NotebookPage())))).toString(),
                "Brief" to Serialization.textDocumentToJson(TextDocument(pages = mutableListOf("Hallo"))).toString(),
            ).map { (title, json) -> client.uploadNote(title, json, null, null).getString("id") }
        }
        val shortId = runBlocking { client.createShortURL(notebookId)!!.getString("shortId") }

        // cold start with a link; the id stands in a query parameter with an empty name
        val activity = start("brironor://open?=$canvasId")
        rule.onNodeWithText("Importieren").performClick()
        waitFor("Skizze")
        // the same app gets further links as new intents: a short id, then a text note
        for ((link, title) in listOf(shortId to "Heft", textId to "Brief")) {
            activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("brironor://open?=$link")))
            activity.get().onBackPressedDispatcher.onBackPressed()
            rule.onNodeWithText("Importieren").performClick()
            waitFor(title)
        }
        val imported = runBlocking { NotesApp.repo.listNotes() }.associate { it.collabId to it.type }
        assertEquals(mapOf(canvasId to "canvas", notebookId to "notebook", textId to "text"), imported)

        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("brironor://open?=gibt-es-nicht-1234")))
        activity.get().onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("Importieren").performClick()
        waitFor("Import fehlgeschlagen: Notiz nicht gefunden (HTTP 404)")
    }

    @Test
    fun aPdfOpensAsANotebookOfItsPages() {
        val pdf = redPdf(context.cacheDir, pages = 3)
        start(Uri.fromFile(pdf).toString())
        waitFor("„seiten“ als Dokument in BriroNor öffnen?")
        rule.onNodeWithText("Ja, öffnen").performClick()
        rule.waitUntil(15_000) { runBlocking { NotesApp.repo.listNotes() }.isNotEmpty() }
        val note = runBlocking { NotesApp.repo.listNotes() }.single()
        assertEquals("seiten" to "notebook", note.title to note.type)
        assertEquals(3, runBlocking { NotesApp.repo.loadNotebook(note.id) }.notebook.pages.size)
    }

    @Test
    fun anOfferedUpdateIsDismissedOrAsksForPermissionAndReportsAFailedDownload() {
        versionFile.writeText("""{"versionCode":84,"versionName":"26.09.84","releaseNotes":"Neu","mandatory":false}""")
        start()
        waitFor("BriroNor 26.09.84 ist verfügbar.")
        rule.onNodeWithText("Später").performClick()
        rule.onNodeWithText("Neue Version verfügbar").assertDoesNotExist()
        controller!!.pause().stop().destroy()

        versionFile.writeText("""{"versionCode":84,"versionName":"26.09.84","releaseNotes":"","mandatory":true}""")
        val activity = start()
        waitFor("Update erforderlich")
        rule.onNodeWithText("Später").assertDoesNotExist()
        rule.onNodeWithText("Jetzt aktualisieren").performClick()
        waitFor("Bitte erlaube „Unbekannte Quellen“")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity.get().application).nextStartedActivity.action)
        // with the permission, the download fails: the stand-in holds no app.apk
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Jetzt aktualisieren").performClick()
        waitFor("Download fehlgeschlagen. Prüfe deine Verbindung.")
    }

    @Test
    fun theBackgroundCheckStartsAfterTheFirstAndNotifiesANewerVersion() {
        start()
        waitFor("Startseite")
        rule.waitUntil(15_000) { shadowOf(context as android.app.Application).peekNextStartedService() != null }
        assertEquals(UpdateCheckService::class.java.name, shadowOf(context as android.app.Application).nextStartedService.component!!.className)

        val nm = context.getSystemService(NotificationManager::class.java)
        runBlocking { UpdateCheckService.checkAndNotify(context) }
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        versionFile.writeText("""{"versionCode":85,"versionName":"26.10.85","releaseNotes":"","mandatory":false}""")
        runBlocking { UpdateCheckService.checkAndNotify(context) }
        val shown = shadowOf(nm).allNotifications.single()
        assertEquals("BriroNor 26.10.85 ist verfügbar.", shadowOf(shown).contentText)
    }
}
