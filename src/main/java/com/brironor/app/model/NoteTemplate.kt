package com.brironor.app.model

/**
 * A predefined note starting point: a fully built [NoteDocument] produced by
 * [create], plus display metadata.
 */
data class NoteTemplate(
    val id: String,
    val name: String,
    val description: String,
    val icon: String,
    val create: () -> NoteDocument,
)
