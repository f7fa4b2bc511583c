package com.brironor.app.ui.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only this file can create or read it.
 */
private data class SettingSection(
    val title: String,
    val icon: ImageVector,
    val color: Color
)
