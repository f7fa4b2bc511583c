/*
 * Shows a fixed version and build string as a padded, semibold label, coloured with the theme's
 * colour for content drawn on the primary container.
 */
package com.brironor.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The label is a property holding a composable lambda that takes no modifier, so callers invoke it
 * as VersionLabel() and the enclosing layout decides its placement.
 */
internal val VersionLabel: @Composable () -> Unit = {
                Text(
                    text = "Version 26.08.83 • Build 83",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
}
