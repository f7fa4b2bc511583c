package com.brironor.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brironor.app.NotesApp
import com.brironor.app.ui.ScreenTitleRow
import com.brironor.app.util.AppPrefs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val design = remember(context) { DesignCardContent(context) }
    val options = remember(context) { FolderCardContent(context) }
    val showPinDialog = remember { mutableStateOf(false) }
    val hasPin = remember { mutableStateOf(AppPrefs.hasPin(context)) }
    val pin = remember { mutableStateOf("") }
    val pin2 = remember { mutableStateOf("") }
    val pinError = remember { mutableStateOf<String?>(null) }
    var storageInfo by remember { mutableStateOf<Triple<Int, Int, Long>?>(null) }

    // Notes, folders and the bytes of all files under filesDir/notes.
    LaunchedEffect(Unit) {
        storageInfo = withContext(Dispatchers.IO) {
            val bytes = File(context.filesDir, "notes").walkTopDown().filter { it.isFile }.sumOf { it.length() }
            Triple(NotesApp.repo.listNotes().size, NotesApp.repo.listFolders().size, bytes)
        }
    }

    Column(Modifier.fillMaxSize()) {
        ScreenTitleRow("Einstellungen", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SettingCard(SettingSection("Darstellung", Icons.Filled.Palette, Color(0xFF8B5CF6))) { with(design) { invoke() } }
            SettingCard(SettingSection("Ordner", Icons.Filled.Folder, Color(0xFFF59E0B))) { with(options) { invoke() } }
            SettingCard(SettingSection("Stift", Icons.Filled.Edit, Color(0xFF10B981))) { FingerPenSwitch(context) }
            SettingCard(SettingSection("Sicherheit", Icons.Filled.Lock, Color(0xFFEF4444))) {
                Text(
                    if (hasPin.value) "PIN ist festgelegt" else "Keine PIN festgelegt",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedButton(onClick = { showPinDialog.value = true }, shape = RoundedCornerShape(14.dp)) {
                    Text(if (hasPin.value) "PIN ändern" else "PIN festlegen")
                }
            }
            SettingCard(SettingSection("Speicher", Icons.Filled.Storage, Color(0xFF0EA5E9))) { StorageInfoCard(scope, storageInfo) }
            SettingCard(SettingSection("Gerätewechsel", Icons.Filled.SwapHoriz, Color(0xFF1F6FEB))) { DeviceTransferCardContent() }
            Surface(
                color = MaterialTheme.colorScheme.primaryContainer,
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { VersionLabel() }
        }
    }

    if (showPinDialog.value) {
        AlertDialog(
            onDismissRequest = { showPinDialog.value = false },
            title = { Text(if (hasPin.value) "PIN ändern" else "PIN festlegen") },
            text = { PinFields(pin, pin2, pinError) },
            confirmButton = { PinSaveButton(context, pin, pinError, pin2, hasPin, showPinDialog) },
            dismissButton = { PinCancelButton(showPinDialog) },
        )
    }
}

@Composable
private fun SettingCard(section: SettingSection, content: @Composable ColumnScope.() -> Unit) {
    Card(shape = RoundedCornerShape(20.dp), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(section.icon, null, tint = section.color)
                Spacer(Modifier.width(10.dp))
                Text(section.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            content()
        }
    }
}
