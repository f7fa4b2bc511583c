/*
 * Checks text export and backup encryption. Page bitmaps must keep the page format's proportions,
 * PNG export must have a fixed width, and a backup must open only with its password.
 */
package com.brironor.app.util

import android.graphics.BitmapFactory
import com.brironor.app.model.PageSizeFormat
import com.brironor.app.model.TextDocument
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExportAndBackupTest {

    @Test
    fun textPagesRenderInTheirPageFormat() {
        val doc = TextDocument(PageSizeFormat.A5, pages = mutableListOf("Erste Seite", "Zweite"))
        val page = TextExport.renderPageBitmap(doc, 1, 480)
        assertEquals(480, page.width)
        // A5 is 148 × 210 mm, so a width of 480 px gives a height of 480 / (148 / 210) ≈ 681.08,
        // truncated to 681.
        assertEquals((480 / (148f / 210f)).toInt(), page.height)
        val png = TextExport.renderPngBytes(doc)!!
        // renderPngBytes is called without a width, and the decoded image must be 1200 px wide.
        assertEquals(1200, BitmapFactory.decodeByteArray(png, 0, png.size).width)
    }

    @Test
    fun backupDecryptsWithItsPasswordOnly() {
        val data = "alles".toByteArray()
        val blob = BackupManager.encrypt(data, "geheim")
        assertArrayEquals(data, BackupManager.decrypt(blob, "geheim"))
        // A wrong password must throw rather than return data.
        assertTrue(runCatching { BackupManager.decrypt(blob, "falsch") }.isFailure)
    }
}
