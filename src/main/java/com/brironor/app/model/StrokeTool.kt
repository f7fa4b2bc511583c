/*
 * The two stroke tools, pen and highlighter.
 */
package com.brironor.app.model

enum class StrokeTool { PEN, HIGHLIGHTER }
