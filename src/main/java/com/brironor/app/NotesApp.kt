/*
 * Creates the process-wide context and NoteRepository when the app starts, and exposes them
 * through companion properties that any code can read but only this class sets. It then starts the
 * trash cleanup in the background.
 */
package com.brironor.app

import android.app.Application
import android.content.Context
import com.brironor.app.data.NoteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NotesApp : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = this
        repo = NoteRepository(this)

        // Auto-clean trashed notes older than 30 days
        CoroutineScope(Dispatchers.IO).launch {
            // runCatching keeps a failed cleanup from crashing the IO coroutine.
            runCatching { repo.autoCleanTrash(30) }
        }
    }

    companion object {
        lateinit var appContext: Context
            private set
        lateinit var repo: NoteRepository
            private set
    }
}
