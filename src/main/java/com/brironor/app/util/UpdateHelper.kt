/*
 * Drives an in-app update: checkForUpdate compares the server's version code with the installed
 * one, and downloadAndInstall runs a fixed sequence of permission check, fresh download into the
 * cache directory, package and certificate check, and hand-off to the system installer. Every
 * failing step inside downloadAndInstall ends with a FAILED or PERMISSION_REQUIRED outcome, while
 * exceptions from the server client calls are not caught here. Both calls share one ServerClient.
 */
package com.brironor.app.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import com.brironor.app.NotesApp
import com.brironor.app.data.ServerClient
import com.brironor.app.data.VersionInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks the server for a newer build, downloads the APK and triggers
 * installation via FileProvider.
 */
object UpdateHelper {
    /**
     * Created once with the singleton object and reused for both the version check and the APK
     * download.
     */
    val client = ServerClient()

    /** @return the remote [VersionInfo] if it is newer than the installed build, else null. */
    suspend fun checkForUpdate(): VersionInfo? {
        // A null result from the server client ends the check with no update reported.
        val info = client.fetchVersion() ?: return null
        // Only a versionCode strictly greater than the installed build's counts as newer; an equal
        // code returns null.
        val ctx = NotesApp.appContext
        // Example: a server code of 42 against an installed 41 returns info, while 41 or lower
        // returns null.
        return if (info.versionCode > ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode) info else null
    }

    /**
     * Downloads the APK and launches the system installer.
     * @param onProgress called on the main thread with the download progress.
     */
    suspend fun downloadAndInstall(
        context: Context,
        version: VersionInfo,
        onProgress: (Int) -> Unit
    ): UpdateOutcome {
        // Checked before any download, so nothing is fetched while the permission is missing; the
        // settings screen is opened, and the caller must retry once the user returns.
        if (!canRequestPackageInstalls(context)) {
            openInstallPermissionSettings(context)
            return UpdateOutcome.PERMISSION_REQUIRED
        }

        // Any APK left from an earlier attempt is deleted first so the download starts from an
        // empty file.
        val outFile = File(context.cacheDir, "brironor-update.apk").apply {
            if (exists()) delete()
        }

        // Progress may be reported off the main thread, so each value is posted to the main looper
        // to keep the onProgress contract.
        val mainThread = Handler(Looper.getMainLooper())
        val ok = client.downloadApk(version.apkUrl, outFile) { progress ->
            mainThread.post { onProgress(progress) }
        }
        if (!ok) return UpdateOutcome.FAILED

        // The download is discarded unless its package name and signing certificates match the
        // running app.
        if (!isSignedLikeInstalledApp(context, outFile)) {
            outFile.delete()
            return UpdateOutcome.FAILED
        }

        // The installer activity is started on the main dispatcher; INSTALLED only means the
        // installer was launched, not that the user completed the install.
        return if (withContext(Dispatchers.Main) { installApk(context, outFile) }) UpdateOutcome.INSTALLED else UpdateOutcome.FAILED
    }

    private fun canRequestPackageInstalls(context: Context): Boolean {
        // Reflects whether the user has allowed this app to install packages from unknown sources.
        return context.packageManager.canRequestPackageInstalls()
    }

    /** Accepts the APK only if it is this app's package, signed with the installed build's certificates. */
    private fun isSignedLikeInstalledApp(context: Context, file: File): Boolean {
        val pm = context.packageManager
        return try {
            // API 28 and later check each archive signer against the installed package; older
            // releases compare whole signature sets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                if (archive.packageName != context.packageName) return false
                val signers = archive.signingInfo?.apkContentsSigners ?: return false
                // An empty signer list is rejected explicitly, because all() on an empty array
                // returns true.
                signers.isNotEmpty() && signers.all {
                    pm.hasSigningCertificate(
                        context.packageName,
                        it.toByteArray(),
                        PackageManager.CERT_INPUT_RAW_X509
                    )
                }
            } else {
                // The archive's signature set must equal the installed app's set exactly, so an
                // extra or missing signature rejects it.
                @Suppress("DEPRECATION")
                val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)
                    ?: return false
                if (archive.packageName != context.packageName) return false
                @Suppress("DEPRECATION")
                val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                val archiveSigs = archive.signatures?.toSet() ?: return false
                @Suppress("DEPRECATION")
                val installedSigs = installed.signatures?.toSet() ?: return false
                archiveSigs.isNotEmpty() && archiveSigs == installedSigs
            }
        } catch (_: Exception) {
            // Any parse or lookup error counts as a mismatch.
            false
        }
    }

    private fun openInstallPermissionSettings(context: Context) {
        try {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).apply {
                // Needed because the supplied context may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // If no screen handles this intent, the error is swallowed and the caller still gets
            // PERMISSION_REQUIRED.
            context.startActivity(intent)
        } catch (_: Exception) {}
    }

    /** False when the installer could not be started. */
    private fun installApk(context: Context, file: File): Boolean {
        return try {
            // The authority must match a declared FileProvider exposing the cache directory,
            // otherwise this throws and the method returns false.
            val apkUri = FileProvider.getUriForFile(
                context,
                "com.brironor.app.fileprovider",
                file
            )
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // Lets the installer read the content URI for this one request.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(installIntent)
            true
        } catch (_: Exception) { false }
    }
}
