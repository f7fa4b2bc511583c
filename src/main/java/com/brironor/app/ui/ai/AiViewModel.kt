/*
 * Backs an AI chat screen with Compose state: the chat list, the open chat, the input text, a
 * sending flag and the model choices. init must run first, since it creates the repository that
 * loads, saves and syncs chats; until then every save is skipped. send appends the user's message
 * and streams the assistant reply into a placeholder message, falling back to one plain request if
 * the stream throws. Messages are changed in place inside AiChat objects, so uiTick is bumped and
 * the chats list is copied to make Compose redraw.
 */
package com.brironor.app.ui.ai

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brironor.app.data.ServerClient
import com.brironor.app.data.ai.AiChat
import com.brironor.app.data.ai.AiMessage
import com.brironor.app.data.ai.AiRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AiViewModel : ViewModel() {
  /**
   * Stays null until init; every save uses a null-safe call, so anything done before init changes
   * only memory.
   */
  private var repo: AiRepository? = null

  var chats by mutableStateOf<List<AiChat>>(emptyList()); private set
  var currentChat by mutableStateOf<AiChat?>(null); private set
  var input by mutableStateOf(""); private set
  var sending by mutableStateOf(false); private set
  var models by mutableStateOf(listOf("itb1.5:latest", "itb4.2-pro:latest")); private set
  var selectedModel by mutableStateOf("itb1.5:latest"); private set
  /**
   * Only a redraw signal, bumped when message text changes in place, since such edits alter no
   * state value.
   */
  var uiTick by mutableStateOf(0L); private set

  fun init(context: Context) {
    // A repeated init reuses the repository but launches the load and the sync again.
    if (repo == null) repo = AiRepository(context)
    viewModelScope.launch {
      val loaded = repo!!.loadChats()
      chats = loaded
      if (loaded.isNotEmpty() && currentChat == null) currentChat = loaded.first()
      // models best effort
      loadModels()
      // Runs only after loadModels returns, since both share this coroutine.
      val sync = repo!!.syncFromServer()
      // An empty server result keeps the locally loaded chats, and so does a chat list changed here
      // while the sync ran (a question sent meanwhile would otherwise lose its answer).
      if (sync.isNotEmpty() && chats === loaded) {
        chats = sync
        if (currentChat == null) currentChat = sync.first()
      }
    }
  }

  private suspend fun loadModels() {
    val m = withContext(Dispatchers.IO) {
      runCatching { ServerClient().fetchAIModels() }.getOrNull()
    }
    if (m.isNullOrEmpty()) return
    models = m
    // Keeps the selection valid: if the server returns ["a", "b"] and the current model is
    // missing, "a" is selected.
    if (selectedModel !in models) selectedModel = models.first()
  }

  fun onInputChange(v: String) { input = v }
  fun selectModel(m: String) { selectedModel = m }

  fun newChat() {
    val c = AiChat(title = "Neuer Chat")
    chats = listOf(c) + chats
    currentChat = c
    viewModelScope.launch { repo?.saveChats(chats) }
  }

  fun selectChat(chat: AiChat) { currentChat = chat }

  fun send() {
    val text = input.trim()
    // The sending flag blocks a second send while a reply is still in flight.
    if (text.isBlank() || sending) return
    var c = currentChat
    if (c == null) {
      c = AiChat(title = text.take(32))
      chats = listOf(c) + chats
      currentChat = c
    }
    // The title becomes the first 32 characters of the first message, replacing "Neuer Chat" from
    // newChat.
    if (c.messages.isEmpty()) c.title = text.take(32)
    doSend(c, text)
  }

  private fun doSend(chat: AiChat, text: String) {
    input = ""
    sending = true
    chat.messages.add(AiMessage(role = "user", content = text))
    chat.updatedAt = System.currentTimeMillis()
    // A new list instance makes Compose see the change although the chat object itself is the
    // same.
    chats = chats.toList()
    uiTick++
    viewModelScope.launch { repo?.saveChats(chats) }
    viewModelScope.launch {
      try {
        // Taken before the placeholder is added, so it holds the new user message plus at most 11
        // earlier ones.
        val history = chat.messages.takeLast(12).map { mapOf("role" to it.role, "content" to it.content) }
        val assistantMsg = AiMessage(role = "assistant", content = "")
        chat.messages.add(assistantMsg)
        chats = chats.toList()
        uiTick++
        var lastUi = 0L
        try {
          withContext(Dispatchers.IO) {
            ServerClient().chatAIStream(model = selectedModel, messages = history) { piece ->
              assistantMsg.content += piece
              val now = System.currentTimeMillis()
              // Limits redraws while streaming to about one per 40 ms; the tick after the stream
              // shows whatever arrived since the last one.
              if (now - lastUi > 40L) {
                lastUi = now
                uiTick++
              }
            }
          }
          uiTick++
          if (assistantMsg.content.isBlank()) assistantMsg.content = "Keine Antwort."
          chat.updatedAt = System.currentTimeMillis()
          repo?.saveChats(chats)
          // Sorting by updatedAt moves the chat just answered to the top.
          chats = chats.sortedByDescending { it.updatedAt }
        } catch (streamErr: Exception) {
          // Cancellation is rethrown so the coroutine stops instead of running the fallback
          // request.
          if (streamErr is CancellationException) throw streamErr
          // streaming failed: fall back to a single non-streaming request; a reply cut short is
          // dropped, so it is neither sent as history nor kept beside the full one
          assistantMsg.content = ""
          try {
            val historyNoEmpty = chat.messages
              .filter { !(it.role == "assistant" && it.content.isBlank()) }
              .takeLast(12).map { mapOf("role" to it.role, "content" to it.content) }
            val resp = withContext(Dispatchers.IO) { ServerClient().chatAI(model = selectedModel, messages = historyNoEmpty) }
            val content = resp.optString("content", "").ifBlank { "Keine Antwort." }
            // Normally finds the placeholder cleared above and fills it; otherwise the reply is
            // appended as a new message.
            val last = chat.messages.lastOrNull { it.role == "assistant" && it.content.isBlank() }
            if (last != null) last.content = content else chat.messages.add(AiMessage(role = "assistant", content = content))
          } catch (e: Exception) {
            if (e is CancellationException) throw e
            val last = chat.messages.lastOrNull { it.role == "assistant" && it.content.isBlank() }
            val msg = "Fehler: ${e.message ?: "KI nicht erreichbar"}"
            if (last != null) last.content = msg else chat.messages.add(AiMessage(role = "assistant", content = msg))
          }
          chat.updatedAt = System.currentTimeMillis()
          repo?.saveChats(chats)
          chats = chats.sortedByDescending { it.updatedAt }
          uiTick++
        }
      } finally {
        // Clears the flag on every outcome, errors included, so send works again.
        sending = false
        uiTick++
        viewModelScope.launch {
          repo?.saveChats(chats)
          chats = chats.sortedByDescending { it.updatedAt }
        }
      }
    }
  }

  fun deleteChat(chat: AiChat) {
    viewModelScope.launch {
      val next = chats.filterNot { it.id == chat.id }
      // Saved before the state changes; if the open chat was deleted, the first remaining chat is
      // opened, or none when the list is empty.
      repo?.saveChats(next)
      chats = next
      if (currentChat?.id == chat.id) currentChat = next.firstOrNull()
    }
  }
}
