/*
 * Immutable value for one app release: version, APK link, notes and mandatory flag.
 */
package com.brironor.app.data

data class VersionInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String,
    val mandatory: Boolean
)
