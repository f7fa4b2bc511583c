/*
 * Enumerates the six selectable background templates, from NONE to IMAGE.
 */
package com.brironor.app.model

enum class BackgroundTemplate { NONE, RULED, GRID, DOTS, BLOCK, IMAGE }
