package com.brironor.app.ui.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** The heading of one card on the settings screen. */
internal data class SettingSection(
    val title: String,
    val icon: ImageVector,
    val color: Color
)
