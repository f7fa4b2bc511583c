/*
 * Holds compile-time server base URLs and the app's URL scheme.
 */
package com.brironor.app.data

/** Server-Konfiguration. */
object ServerConfig {
    const val BASE_URL = "https://server.example"
    const val NEW_BASE_URL = "https://server.example"
    const val SCHEME   = "brironor"
}
