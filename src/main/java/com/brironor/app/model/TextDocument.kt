/*
 * Mutable document settings: page size, background template with its color, and the page texts,
 * which start as one empty page.
 */
package com.brironor.app.model

data class TextDocument(
    var pageSize: PageSizeFormat = PageSizeFormat.A4,
    var template: BackgroundTemplate = BackgroundTemplate.RULED,
    var templateColor: Int = 0xFFB0BEC5.toInt(),
    var pages: MutableList<String> = mutableListOf("")
)
