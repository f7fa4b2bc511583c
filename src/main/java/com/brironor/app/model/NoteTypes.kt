/*
 * String constants naming the five note kinds used as type identifiers.
 */
package com.brironor.app.model

object NoteTypes { const val TEXT = "text"; const val IMAGE = "image"; const val PDF = "pdf"; const val CANVAS = "canvas"; const val NOTEBOOK = "notebook" }
