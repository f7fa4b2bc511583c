/*
 * Enumerates the two ways a file listing can be shown.
 */
package com.brironor.app.model

enum class FileViewMode { GRID, LIST }
