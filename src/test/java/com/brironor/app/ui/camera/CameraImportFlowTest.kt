/*
 * Tests CameraImportFlow as a screen swapped in by a Compose state flag. The files screen or the
 * home screen sets camera to true, and the flow then sends an image-capture intent. The flow's
 * callbacks either record the opened note id or clear the flag. Robolectric's activity shadow
 * captures the started intent and feeds back a result, while the test writes the JPEG into the
 * granted file itself. One test photographs into a folder and follows the note to its saved
 * document, surviving an activity recreation on the way. The other cancels the capture and checks
 * that nothing is left behind.
 */
package com.brironor.app.ui.camera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import com.brironor.app.NotesApp
import com.brironor.app.model.BackgroundTemplate
import com.brironor.app.ui.files.FilesScreen
import com.brironor.app.ui.home.HomeScreen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CameraImportFlowTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val repo get() = NotesApp.repo
    /**
     * Backed by Compose state, so flipping it recomposes the content between the list screen and
     * the flow.
     */
    private var camera by mutableStateOf(false)
    /**
     * The folder id the files screen hands over when a photo is requested; it is passed to the
     * flow as the destination.
     */
    private var target: String? = null
    /**
     * Set by the flow's open callback to the new note's id.
     */
    private var opened: String? = null

    /** Each test has its own cache folder, while FileProvider keeps the paths it resolved first in a static map. */
    @Before
    fun forgetFileProviderPaths() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /**
     * Each poll first lets pending Compose work and main-thread tasks finish before checking done,
     * within a 15 second limit.
     */
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); done() }

    /** The capture request the flow sent, as the camera app receives it. */
    private fun captureRequest(): Intent {
        rule.waitForIdle()
        // nextStartedActivityForResult takes the intent off the shadow's queue, so a later call
        // returns only intents started since then.
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        return request
    }

    @Test
    fun photoTakenInAFolderBecomesAPhotoNoteThereAndOpens() {
        val folder = runBlocking { repo.createFolder("Fotos") }
        val restoration = StateRestorationTester(rule)
        restoration.setContent {
            if (camera) CameraImportFlow(target, { opened = it; camera = false }, { camera = false })
            else FilesScreen({}, {}, { target = it; camera = true }, folder.id)
        }
        rule.onNodeWithContentDescription("Neu").performClick()
        rule.onNodeWithText("Foto aufnehmen").performClick()
        val request = captureRequest()
        // the activity is recreated while the camera app is open: the capture goes on, unrepeated
        restoration.emulateSavedInstanceStateRestore()
        // After the restore, no second capture intent may have been started: the flow must
        // remember that it is still waiting for a result.
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
        // the camera app writes its photo to the file behind the given uri and answers OK
        val uri = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The photo file lies in the cache camera folder under the uri's last path segment, which
        // is how the provider uri maps back to a file here.
        File(File(rule.activity.cacheDir, "camera"), uri.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(rule.activity).receiveResult(request, Activity.RESULT_OK, Intent())
        waitFor { rule.onAllNodesWithText("Weiter").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Weiter").performClick()
        waitFor { opened != null }
        val note = runBlocking { repo.listNotes() }.single()
        // Pairing the values lets one assertion check both that the opened id is the new note and
        // that the note landed in the chosen folder.
        assertEquals(note.id to folder.id, opened to note.folderId)
        val doc = runBlocking { repo.loadDocument(note.id).doc }
        assertEquals(BackgroundTemplate.IMAGE, doc.template)
        // The 40 × 30 bitmap yields a background of 40 by 30, so the photo's pixel size is kept as
        // the image size.
        assertEquals(40f to 30f, doc.backgroundImageWidth to doc.backgroundImageHeight)
    }

    @Test
    @Config(qualifiers = "h900dp") // room for the whole sheet
    fun scanStartsTheCaptureFlowWhichACancelledCaptureEnds() {
        rule.setContent {
            if (camera) CameraImportFlow(null, { opened = it }, { camera = false })
            else HomeScreen({}, {}, {}, onCameraCapture = { camera = true })
        }
        rule.onNodeWithText("Neu").performClick()
        rule.onNodeWithText("Dokument scannen").performClick()
        val request = captureRequest()
        // A cancelled capture comes back with a null data intent, which the flow must accept.
        shadowOf(rule.activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        rule.waitForIdle()
        assertFalse(camera)
        // The camera cache folder must exist and be empty, so the file reserved for the photo is
        // removed once the capture is cancelled.
        assertTrue(File(rule.activity.cacheDir, "camera").list()!!.isEmpty())
        assertEquals(null, opened)
        // A cancelled capture must not create a note.
        assertTrue(runBlocking { repo.listNotes() }.isEmpty())
    }
}
