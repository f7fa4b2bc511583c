/*
 * Creates a folder titled "Neuer Ordner" through NotesApp.repo, then passes its id to onOpenFolder
 * only after the suspend call returns.
 */
package com.brironor.app.ui.home

import com.brironor.app.NotesApp

suspend fun createFolderAndOpen(onOpenFolder: (String) -> Unit) { onOpenFolder(NotesApp.repo.createFolder("Neuer Ordner", null).id) }
