/*
 * Drives the app's ServerClient, AiRepository and UpdateHelper against a server whose data folder
 * is named by the brironor.stub.data system property. Results are checked both through the client
 * and through files that server writes into that folder. The note test runs upload, fetch, update,
 * short link, QR image and mail in that order. The chat test reads a streamed answer, compares it
 * with the one-shot answer, and then restores stored chats from the server. The version test
 * rewrites version.json between checks, and the @After hook deletes that file so no later test
 * sees an offered version.
 */
package com.brironor.app.data

import android.graphics.BitmapFactory
import com.brironor.app.NotesApp
import com.brironor.app.data.ai.AiChat
import com.brironor.app.data.ai.AiMessage
import com.brironor.app.data.ai.AiRepository
import com.brironor.app.util.UpdateHelper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The server-backed rules, through the app's own client code against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ServerBackedTest {
    private val context get() = NotesApp.appContext
    private val client = ServerClient()
    /**
     * The non-null assertion makes construction fail if the system property is unset.
     */
    private val stubData = File(System.getProperty("brironor.stub.data")!!)

    @After
    fun removeVersionFile() { File(stubData, "version.json").delete() }

    @Test
    fun uploadedNoteIsFetchedUpdatedLinkedAndMailed() = runBlocking {
        val id = client.uploadNote("Skizze", "{\"strokes\":[]}", null, null).getString("id")
        assertEquals(NoteShareData("Skizze", "{\"strokes\":[]}"), client.fetchNoteData(id))
        client.updateNoteData(id, "{\"texts\":[]}", null, null)
        assertEquals("{\"texts\":[]}", client.fetchNoteData(id).documentJson)

        val shortId = client.createShortURL(id)!!.getString("shortId")
        assertEquals(id, client.resolveShortId(shortId))
        val qr = client.getShortURLQR(shortId)!!
        assertNotNull(BitmapFactory.decodeByteArray(qr, 0, qr.size))

        client.sendNoteByEmail(id, "anna@example.org")
        // Only the last line of mailbox.jsonl is read, so the check covers just the most recent
        // send.
        val mail = File(stubData, "mailbox.jsonl").readLines().last()
        assertTrue(mail.contains("anna@example.org") && mail.contains(id))
        // runCatching turns the refusal of a malformed address into a value whose message can be
        // compared.
        val refused = runCatching { client.sendNoteByEmail(id, "keine-adresse") }.exceptionOrNull()
        assertEquals("Bitte eine gültige E-Mail-Adresse angeben.", refused?.message)
    }

    @Test
    fun chatStreamAssemblesTheAnswerAndHistorySyncs() = runBlocking {
        val chunks = mutableListOf<String>()
        val messages = listOf(mapOf("role" to "user", "content" to "Wie spät ist es?"))
        // chunks are handed to the main thread, so it keeps running while the stream is read
        val stream = CoroutineScope(Dispatchers.IO).async { client.chatAIStream("itb1.5:latest", messages) { chunks += it } }
        // Polls until the async job finishes, idling the main looper every 5 ms so the chunk
        // callbacks posted there get to run and append to chunks.
        while (!stream.isCompleted) { ShadowLooper.idleMainLooper(); Thread.sleep(5) }
        stream.await()
        assertTrue(chunks.size > 1)
        // More than one chunk, joined into the same text as the one-shot reply, shows that the
        // stream splits the same answer into pieces.
        assertEquals(client.chatAI("itb1.5:latest", messages).getString("content"), chunks.joinToString(""))
        assertTrue(client.fetchAIModels()!!.contains("itb1.5:latest"))

        val repo = AiRepository(context)
        repo.saveChats(listOf(AiChat(title = "Zeit", messages = mutableListOf(AiMessage(role = "user", content = "Hallo")))))
        // The local encrypted file is deleted first, so the single chat can only come back from
        // the server copy.
        File(context.filesDir, "ai_chats/chats.enc.json").delete()
        val synced = repo.syncFromServer()
        assertEquals("Hallo", synced.single().messages.single().content)
    }

    @Test
    fun versionCheckOffersOnlyANewerVersion() = runBlocking {
        assertNull(UpdateHelper.checkForUpdate())
        File(stubData, "version.json").writeText("{\"versionCode\":83,\"versionName\":\"26.08.83\",\"releaseNotes\":\"\",\"mandatory\":false}")
        // Version code 83 is expected to yield no offer, because it is not above the installed
        // version code.
        assertNull(UpdateHelper.checkForUpdate())
        File(stubData, "version.json").writeText("{\"versionCode\":84,\"versionName\":\"26.09.84\",\"releaseNotes\":\"Neu\",\"mandatory\":true}")
        val offered = UpdateHelper.checkForUpdate()!!
        assertEquals("26.09.84" to true, offered.versionName to offered.mandatory)
        // once build 84 is installed, the same version is not offered again
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 84
        assertNull(UpdateHelper.checkForUpdate())
    }
}
