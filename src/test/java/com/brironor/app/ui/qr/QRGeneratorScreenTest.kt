/*
 * A single Compose test of QRGeneratorScreen inside the app theme. Submitting with an empty field
 * must show a prompt. After a link is entered, the screen must show a QR image and a text
 * containing the share host's address. That result arrives asynchronously, so the test waits up to
 * five seconds.
 */
package com.brironor.app.ui.qr

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.brironor.app.ui.theme.BriroNorTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QRGeneratorScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun anEmptyLinkIsRefusedAndALinkGetsTheServersQrCode() {
        rule.setContent { BriroNorTheme { QRGeneratorScreen(onBack = {}) } }
        rule.onNodeWithText("QR-Code erstellen").performClick()
        rule.onNodeWithText("Bitte einen Link eingeben").assertExists()
        // The field is found through its label text.
        rule.onNodeWithText("Link").performTextInput("https://example.org/ein/langer/link")
        rule.onNodeWithText("QR-Code erstellen").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("QR-Code")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("https://share-host.example/", substring = true)).assertExists()
    }
}
