/*
 * Enumerates the eleven navigation targets, each constant carrying a fixed German label string.
 */
package com.brironor.app.model

enum class NavDestination(val label: String) {
    HOME("Startseite"),
    MY_FILES("Meine Dateien"),
    RECENT("Zuletzt verwendet"),
    FAVORITES("Favoriten"),
    SHARED("Geteilt"),
    TRASH("Papierkorb"),
    SETTINGS("Einstellungen"),
    SHARE("Meine Freigaben"),
    QR_CODE("QR Code"),
    LINK_SHORTENER("Link Kürzen"),
    AI_CHAT("KI Chat")
}
