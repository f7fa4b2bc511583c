/*
 * Suspends while the shared repository's trash cleanup runs with the argument 30.
 */
package com.brironor.app.ui.settings

import com.brironor.app.NotesApp

suspend fun autoCleanTrash() {
    NotesApp.repo.autoCleanTrash(30)
}
