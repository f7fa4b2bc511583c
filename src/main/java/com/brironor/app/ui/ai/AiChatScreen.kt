/*
 * Renders the chat screen from the state of AiViewModel. The screen has a top bar with a menu
 * toggle and a model chip, a message list or an empty-state prompt, a pill input, and overlays for
 * the chat list and the model picker. The screen reads view-model state (currentChat, uiTick,
 * sending, input, chats, models, selectedModel) and sends user actions back through its methods
 * (send, onInputChange, newChat, selectChat, deleteChat, selectModel). Two local flags, showModels
 * and chatListOpen, decide which overlay is drawn. Each message is rendered by a small line-based
 * Markdown formatter, or as pulsing dots while the reply is still empty and a send is in flight.
 */
package com.brironor.app.ui.ai

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brironor.app.data.ai.AiChat

/**
 * Dark palette shared by every composable below, so the screen, sidebar, dialog and bubbles stay
 * consistent.
 */
private val Bg = Color(0xFF0A0A0A)
private val SidebarBg = Color(0xFF0F0F0F)
private val CardBg = Color(0xFF1F1F1F)

/**
 * Three text tones: main for content, sub for secondary labels and unselected items, dim for
 * hints, placeholders and icons.
 */
private val TextMain = Color(0xFFECECEC)
private val TextSub = Color(0xFFB4B4B4)
private val TextDim = Color(0xFF6B6B6B)

@Composable
fun AiChatScreen() {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so chats and
    // input survive recomposition and configuration changes, unlike the local flags below.
    val vm: AiViewModel = viewModel()
    val ctx = LocalContext.current
    // Keyed on Unit, so init runs when the screen enters composition and is not restarted by
    // recompositions.
    LaunchedEffect(Unit) { vm.init(ctx) }

    // Plain remember, not rememberSaveable, so an open dialog or chat list closes again after a
    // configuration change.
    var showModels by remember { mutableStateOf(false) }
    var chatListOpen by remember { mutableStateOf(false) }

    BoxWithConstraints(Modifier.fillMaxSize().background(Bg)) {
        // The 720 dp threshold only affects the drawer width below: 300 dp on wide screens, 280 dp
        // otherwise.
        val isWide = maxWidth >= 720.dp
        Column(
            Modifier
                .fillMaxSize()
                .background(Bg)
        ) {
            // ── Top bar ──
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { chatListOpen = !chatListOpen }) {
                    Icon(Icons.Filled.Menu, null, tint = TextSub)
                }
                Spacer(Modifier.width(4.dp))
                Icon(Icons.Filled.AutoAwesome, null, Modifier.size(18.dp), tint = Color(0xFF10A37F))
                Spacer(Modifier.width(8.dp))
                Text(
                    "BriroNor KI",
                    color = TextMain,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // The chip shows the full selectedModel string, while the sidebar footer shows
                // only the part before the first colon.
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = CardBg,
                    modifier = Modifier.clickable { showModels = true }
                ) {
                    Text(
                        vm.selectedModel,
                        color = TextSub,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
                    )
                }
                Spacer(Modifier.width(8.dp))
            }

            // toList takes a snapshot of the messages, so edits the view model makes inside the
            // same chat only appear once uiTick changes or another chat is selected.
            val cur = vm.currentChat
            val tick = vm.uiTick
            // Rebuild the message list whenever the chat or the tick changes
            val messages = remember(cur?.id, tick) { cur?.messages?.toList() ?: emptyList() }

            // Created unconditionally so the scroll position belongs to this screen even while the
            // empty state replaces the list.
            val listState = rememberLazyListState()

            // Keep the newest message in view while messages arrive or grow
            LaunchedEffect(messages.size, messages.lastOrNull()?.content?.length) {
                // The guard avoids scrolling to index -1. Because the effect is keyed on the last
                // message's length, a streamed reply that grows from 10 to 25 characters in a
                // three-message chat restarts it and scrolls to index 2 again.
                if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
            }

            // weight(1f) lets the empty state take the same space as the list, which keeps the
            // input pinned to the bottom.
            if (messages.isEmpty()) {
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Wo sollen wir anfangen?",
                        color = TextMain,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .padding(horizontal = 24.dp)
                            .offset(y = (-40).dp)
                    )
                }
            } else {
                LazyColumn(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    state = listState,
                    contentPadding = PaddingValues(20.dp, 12.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    // The key is derived from the message id and the tick, so every tick change
                    // gives all items new keys. Compose then recreates them instead of reusing
                    // them, which also restarts a running dots animation. Ids must stay unique
                    // within a chat, because LazyColumn rejects duplicate keys.
                    items(messages, key = { it.id + tick }) { msg ->
                        if (!msg.isUser && msg.content.isEmpty() && vm.sending) {
                            ThinkingDots()
                        } else {
                            MessageBubble(msg.content, msg.isUser)
                        }
                    }
                }
            }

            // ── Input ──
            Column(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                // sending is passed separately from vm, and onSend is a bound reference, so
                // PillInput reads the flag as given and calls send without arguments.
                PillInput(
                    vm = vm,
                    sending = vm.sending,
                    onSend = vm::send
                )
                Spacer(Modifier.height(8.dp))
                // A fixed disclaimer below the input. It stays visible whether or not a chat is
                // open.
                Text(
                    "KI kann Fehler machen. Prüfe wichtige Informationen.",
                    color = TextDim,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }

        // ── Chat-Liste Overlay ──
        if (chatListOpen) {
            // Declared after the Column inside the same box, so it draws on top of the whole
            // screen. Tapping the translucent scrim closes it.
            Box(Modifier.fillMaxSize()) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0x66000000))
                        .clickable { chatListOpen = false }
                )
                // The drawer is the later sibling, so it sits above the scrim and taps on it reach
                // the sidebar instead of closing the overlay.
                Box(
                    Modifier
                        .width(if (isWide) 300.dp else 280.dp)
                        .fillMaxHeight()
                ) {
                    // Selecting a chat closes the overlay. Creating or deleting a chat leaves it
                    // open, so the updated list stays visible.
                    AiSidebar(
                        expanded = true,
                        onToggle = { chatListOpen = false },
                        onNew = { vm.newChat() },
                        chats = vm.chats,
                        currentId = vm.currentChat?.id,
                        onSelect = { vm.selectChat(it); chatListOpen = false },
                        onDelete = vm::deleteChat,
                        selectedModel = vm.selectedModel
                    )
                }
            }
        }

        // ── Modell-Dialog ──
        if (showModels) {
            // Closing, dismissing, and picking a model all just reset showModels; the choice
            // itself is stored by ModelPicker through vm.selectModel.
            AlertDialog(
                onDismissRequest = { showModels = false },
                confirmButton = {
                    TextButton(onClick = { showModels = false }) {
                        Text("Schließen", color = TextSub)
                    }
                },
                title = { Text("Modell wählen", color = TextMain) },
                text = { ModelPicker(vm) { showModels = false } },
                containerColor = CardBg
            )
        }
    }
}

/**
 * Rounded input field with a send button.
 */
@Composable
private fun PillInput(
    vm: AiViewModel,
    sending: Boolean,
    onSend: () -> Unit
) {
    // Tracks focus only to switch the border between the lighter focused color and the darker idle
    // one.
    var focused by remember { mutableStateOf(false) }
    Surface(
        shape = RoundedCornerShape(26.dp),
        color = CardBg,
        border = BorderStroke(1.dp, if (focused) Color(0xFF3F3F3F) else Color(0xFF262626)),
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            Modifier.padding(start = 16.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // Decorative only; it has no click handler.
            Icon(
                Icons.Filled.AddCircleOutline, null,
                Modifier
                    .align(Alignment.CenterVertically)
                    .size(24.dp),
                tint = TextDim
            )
            Spacer(Modifier.width(10.dp))
            // Controlled field: each keystroke goes through vm.onInputChange and is shown only as
            // vm.input reflects it back. maxLines = 6 lets the field grow to six lines before it
            // scrolls internally.
            BasicTextField(
                value = vm.input,
                onValueChange = vm::onInputChange,
                textStyle = TextStyle(
                    color = TextMain,
                    fontSize = 15.sp,
                    lineHeight = 20.sp
                ),
                maxLines = 6,
                cursorBrush = SolidColor(Color(0xFF10A37F)),
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 40.dp)
                    .padding(vertical = 10.dp)
                    .onFocusChanged { focused = it.isFocused },
                decorationBox = { inner ->
                    Box {
                        // The placeholder sits in the same Box beneath the inner text field and
                        // disappears as soon as input holds any character, including spaces.
                        if (vm.input.isEmpty()) {
                            Text("Nachricht eingeben", color = TextDim, fontSize = 15.sp)
                        }
                        inner()
                    }
                }
            )
            Spacer(Modifier.width(8.dp))
            // Input made only of whitespace, for example "   ", or a send already in flight
            // disables the button; the colors follow the same flag.
            val canSend = vm.input.isNotBlank() && !sending
            FilledIconButton(
                onClick = onSend,
                enabled = canSend,
                shape = CircleShape,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = if (canSend) TextMain else Color(0xFF2F2F2F),
                    contentColor = if (canSend) Color.Black else Color(0xFF666666)
                ),
                modifier = Modifier.size(38.dp)
            ) {
                Icon(Icons.Filled.ArrowUpward, null, Modifier.size(18.dp))
            }
        }
    }
}

/**
 * Sidebar with a new-chat button, a close button, the scrolling chat list, and a footer naming the
 * selected model. Every action is a callback, so the caller decides whether the overlay closes.
 */
@Composable
private fun AiSidebar(
    expanded: Boolean,
    onToggle: () -> Unit,
    onNew: () -> Unit,
    chats: List<AiChat>,
    currentId: String?,
    onSelect: (AiChat) -> Unit,
    onDelete: (AiChat) -> Unit,
    selectedModel: String
) {
    Surface(
        color = SidebarBg,
        modifier = Modifier.fillMaxHeight()
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(vertical = 10.dp)
        ) {
            // Kopf: Neuer Chat + einklappen
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                FilledTonalButton(
                    onClick = onNew,
                    shape = RoundedCornerShape(12.dp),
                    contentPadding = PaddingValues(14.dp, 6.dp),
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = CardBg,
                        contentColor = TextSub
                    ),
                ) {
                    Icon(Icons.Filled.Add, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Neuer Chat", fontSize = 13.sp)
                }
                IconButton(onClick = onToggle, modifier = Modifier.size(30.dp)) {
                    Icon(Icons.Filled.Close, null, Modifier.size(16.dp), tint = TextDim)
                }
            }

            Spacer(Modifier.height(8.dp))

            // With no chats only the hint is shown. The LazyColumn below is still composed, but it
            // is empty.
            if (chats.isEmpty()) {
                Text(
                    "Noch keine Chats",
                    color = TextDim,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
                )
            } else {
                Text(
                    "Chats",
                    color = TextDim,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp)
                )
            }

            LazyColumn(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 6.dp)
            ) {
                // Keyed by chat id, so rows keep their state when chats are added or removed. The
                // row whose id equals currentId is highlighted.
                items(chats, key = { it.id }) { c ->
                    ChatRow(c, c.id == currentId, { onSelect(c) }, { onDelete(c) })
                }
            }
            // The footer follows the list, which has weight(1f), so the footer stays at the bottom
            // of the sidebar.
            HorizontalDivider(color = Color(0xFF222222))
            Row(
                Modifier.padding(12.dp, 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Filled.AutoAwesome, null,
                    Modifier.size(16.dp), tint = Color(0xFF10A37F)
                )
                Spacer(Modifier.width(8.dp))
                Column {
                    Text("Modell", color = TextDim, fontSize = 10.sp)
                    // substringBefore drops everything from the first colon: "abc:7b" shows as
                    // "abc", and a name without a colon is shown whole.
                    Text(
                        selectedModel.substringBefore(":"),
                        color = TextSub,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/**
 * User text goes right-aligned in a gray bubble whose bottom-end corner is tightened to 6 dp.
 * Assistant text is left-aligned without a bubble and capped at 720 dp wide.
 */
@Composable
private fun MessageBubble(content: String, isUser: Boolean) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (isUser) {
            Surface(
                shape = RoundedCornerShape(20.dp).copy(bottomEnd = CornerSize(6.dp)),
                color = Color(0xFF2A2A2A)
            ) {
                Box(Modifier.padding(16.dp, 10.dp)) {
                    MarkdownText(content, isUser = true)
                }
            }
        } else {
            Column(Modifier.widthIn(max = 720.dp)) {
                MarkdownText(content, isUser = false)
            }
        }
    }
}

/**
 * Three dots fade between 25% and full opacity over 600 ms and back. delayMillis of 0, 200 and 400
 * ms staggers them so they pulse in turn.
 */
@Composable
private fun ThinkingDots() {
    val transition = rememberInfiniteTransition(label = "dots")
    val color = Color(0xFF8E8E8E)
    Row(
        Modifier.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        repeat(3) { i ->
            val alpha by transition.animateFloat(
                initialValue = 0.25f, targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(600, delayMillis = i * 200),
                    repeatMode = RepeatMode.Reverse
                ), label = "dot$i"
            )
            // Alpha is applied to the background color, so the dot keeps its size and layout while
            // it fades.
            Box(Modifier.size(8.dp).background(color.copy(alpha = alpha), CircleShape))
        }
    }
}

/** The server's models; the chosen one is marked, a tap picks a model and closes the dialog. */
@Composable
private fun ModelPicker(vm: AiViewModel, onPicked: () -> Unit) {
    Column {
        vm.models.forEach { m ->
            val selected = m == vm.selectedModel
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (selected) Color(0xFF2A2A2A) else Color.Transparent)
                    .clickable { vm.selectModel(m); onPicked() }
                    .padding(12.dp, 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(m, color = if (selected) TextMain else TextSub, fontSize = 14.sp, modifier = Modifier.weight(1f))
                if (selected) Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = Color(0xFF10A37F))
            }
        }
    }
}

/**
 * One chat entry. The whole row selects the chat, while the trailing delete button takes its own
 * taps and calls onDelete instead of onClick.
 */
@Composable
private fun ChatRow(chat: AiChat, selected: Boolean, onClick: () -> Unit, onDelete: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) CardBg else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Titles are cut to one line with an ellipsis, and weight(1f) keeps the delete button
        // visible.
        Text(
            chat.title,
            color = if (selected) TextMain else TextSub,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        IconButton(onClick = onDelete, modifier = Modifier.size(34.dp)) {
            Icon(Icons.Filled.Delete, "Chat löschen", Modifier.size(16.dp), tint = TextDim)
        }
    }
}

/** Simple Markdown: # headings, - or * list items, **bold** and `code`. */
@Composable
private fun MarkdownText(text: String, isUser: Boolean) {
    // Inline code gets a lighter background inside user bubbles so it stays distinct from the
    // bubble color.
    val codeBg = if (isUser) Color(0xFF3A3A3A) else CardBg
    // Parsed once per text and bubble type, so recompositions reuse the styled string until the
    // content changes, for example while a reply streams in.
    val styled = remember(text, isUser) {
        buildAnnotatedString {
            // Text is split into lines and joined again with '\n' before every line but the first,
            // so line breaks survive in the result.
            text.lines().forEachIndexed { i, raw ->
                if (i > 0) append('\n')
                // Only '#' characters at the very start of the line count, and no space is
                // required: "## Title" gives level 2, and "#tag" is also treated as a heading.
                val level = raw.takeWhile { it == '#' }.length
                // List items are detected after leading spaces are trimmed, so "  - eggs" becomes
                // "• eggs" and the indentation is dropped.
                val item = raw.trimStart().let { it.startsWith("- ") || it.startsWith("* ") }
                // Headings are checked first, so "# - x" renders as the bold heading "- x" rather
                // than a bullet.
                val line = when {
                    level > 0 -> raw.drop(level).trimStart()
                    item -> "• " + raw.trimStart().drop(2)
                    else -> raw
                }
                // The heading style wraps the whole line, including inline matches, and is popped
                // again below.
                if (level > 0) pushStyle(SpanStyle(fontWeight = FontWeight.Bold, fontSize = 18.sp))
                var last = 0
                // Group 1 needs at least one character between the asterisks, so a non-empty group
                // 1 means bold and otherwise the code branch matched. For "a **b** `c`" the result
                // is "a ", bold "b", " ", then monospace "c". An unpaired "**" stays literal.
                Regex("\\*\\*(.+?)\\*\\*|`([^`]+)`").findAll(line).forEach { m ->
                    append(line.substring(last, m.range.first))
                    if (m.groupValues[1].isNotEmpty()) {
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(m.groupValues[1]) }
                    } else {
                        withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = codeBg)) { append(m.groupValues[2]) }
                    }
                    // range.last is inclusive, so adding one moves past the closing marker for the
                    // next plain-text slice.
                    last = m.range.last + 1
                }
                // Appends the text after the final match, or the whole line when nothing matched.
                append(line.substring(last))
                if (level > 0) pop()
            }
        }
    }
    Text(styled, color = TextMain, fontSize = 15.sp, lineHeight = 22.sp)
}
