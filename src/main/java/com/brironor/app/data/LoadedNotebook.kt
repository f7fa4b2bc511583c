package com.brironor.app.data

import com.brironor.app.model.NoteMeta
import com.brironor.app.model.NotebookDocument

/** A notebook paired with its metadata. */
data class LoadedNotebook(val meta: NoteMeta, val notebook: NotebookDocument)
