package com.brironor.app.ui.home

import com.brironor.app.NotesApp

/**
 * onOpenFolder runs only after createFolder returns; an exception skips it.
 */
suspend fun createFolderAndOpen(onOpenFolder: (String) -> Unit) { val repo = NotesApp.repo; val f = repo.createFolder("Neuer Ordner", null); onOpenFolder(f.id) }
