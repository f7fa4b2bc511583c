/*
 * Pairs an icon key with its path data string.
 */
package com.brironor.app.model

data class IconDef(val key: String, val pathData: String)
