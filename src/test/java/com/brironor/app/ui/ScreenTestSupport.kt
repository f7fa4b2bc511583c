package com.brironor.app.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.view.children
import com.brironor.app.canvas.InfiniteCanvasView
import java.io.File
import java.util.concurrent.TimeUnit
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.shadows.ShadowLooper

typealias ScreenRule = AndroidComposeTestRule<*, out ComponentActivity>

/** Waits until a node with [text] shows (the screen has loaded its note). */
fun ScreenRule.waitFor(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/**
 * Lets the app's delayed work run (the debounced autosave, the pause before sharing), then waits
 * until [done] holds; a note file that is being written reads as not yet.
 */
fun ScreenRule.settle(done: () -> Boolean) {
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    waitUntil(30_000) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); runCatching(done).getOrDefault(false) }
}

/**
 * Outer rule: the view models save in onCleared on the IO threads when the test's activity closes;
 * this waits for those writes, so none runs on into the next test.
 */
val savesSettle = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            try { base.evaluate() } finally {
                val busy = { Thread.getAllStackTraces().keys.any { it.name.startsWith("DefaultDispatcher-worker") && it.state == Thread.State.RUNNABLE } }
                var idle = 0
                repeat(500) { if (idle < 5) { idle = if (busy()) 0 else idle + 1; Thread.sleep(10) } }
            }
        }
    }
}

/** The canvas view the screen hosts. */
val ScreenRule.canvas: InfiniteCanvasView get() = activity.window.decorView.findCanvas()!!

private fun View.findCanvas(): InfiniteCanvasView? =
    this as? InfiniteCanvasView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findCanvas() }

/** Touches the view along [points] (one point is a tap), with a finger or a stylus holding [buttons]. */
fun View.drag(vararg points: Pair<Float, Float>, stylus: Boolean = false, buttons: Int = 0) {
    val props = arrayOf(MotionEvent.PointerProperties().apply {
        toolType = if (stylus) MotionEvent.TOOL_TYPE_STYLUS else MotionEvent.TOOL_TYPE_FINGER
    })
    val t = SystemClock.uptimeMillis()
    fun send(action: Int, p: Pair<Float, Float>) {
        val c = arrayOf(MotionEvent.PointerCoords().apply { x = p.first; y = p.second; pressure = 1f })
        dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, props, c, 0, buttons, 1f, 1f, 0, 0, 0, 0))
    }
    send(MotionEvent.ACTION_DOWN, points.first())
    points.drop(1).forEach { send(MotionEvent.ACTION_MOVE, it) }
    send(MotionEvent.ACTION_UP, points.last())
}

/** A PDF of [pages] red pages of 200 × 100 pt, as a file the picker can hand over. */
fun redPdf(dir: File, pages: Int = 1): File = File(dir, "seiten.pdf").also { f ->
    PDDocument().use { d ->
        repeat(pages) {
            val p = PDPage(PDRectangle(200f, 100f)).also(d::addPage)
            PDPageContentStream(d, p).use { it.setNonStrokingColor(java.awt.Color.RED); it.addRect(0f, 0f, 200f, 100f); it.fill() }
        }
        d.save(f)
    }
}
