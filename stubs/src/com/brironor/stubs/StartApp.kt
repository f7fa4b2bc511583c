package com.brironor.stubs

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brironor.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Stand-in for the Android device that hosts the app: Robolectric launches NotesApp and
 * MainActivity, as a launcher does, or with the intent URI given in -Dbrironor.intent (a
 * brironor:// link, or a file: URI of a PDF), as a user opening it does. Once the screen settles,
 * it prints the texts it shows. The README's start command runs it; `mvn test` does not.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val uri = System.getProperty("brironor.intent")?.takeIf { it.isNotBlank() }
        val intent = if (uri == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        intent.setClassName(context, MainActivity::class.java.name)
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitForIdle()
            val texts = compose.onAllNodes(SemanticsMatcher("shows text") { true }, useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { node ->
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
                }
                .filter { it.isNotBlank() }
            println("── BriroNor " + (uri ?: "") + " ──")
            texts.forEach { println(it) }
        }
    }
}
