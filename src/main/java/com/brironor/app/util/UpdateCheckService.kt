package com.brironor.app.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.brironor.app.MainActivity
import com.brironor.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Background update check: while the app's process runs, asks the server for a newer version every
 * [INTERVAL_MS] and posts a notification once per newer version. The dialog at start covers the
 * first check, so the loop waits one interval before its first check.
 */
class UpdateCheckService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (loop?.isActive != true) {
            loop = scope.launch {
                while (isActive) {
                    delay(INTERVAL_MS)
                    checkAndNotify(this@UpdateCheckService)
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val INTERVAL_MS = 6 * 60 * 60 * 1000L
        private const val CHANNEL_ID = "updates"
        private const val NOTIFICATION_ID = 83
        private var notifiedVersionCode = 0

        /** The check only makes sense where the app may post notifications. */
        fun isEnabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

        fun start(context: Context) {
            context.startService(Intent(context, UpdateCheckService::class.java))
        }

        /** One check: notifies when the server offers a newer version that was not notified yet. */
        suspend fun checkAndNotify(context: Context) {
            val info = runCatching { UpdateHelper.checkForUpdate() }.getOrNull() ?: return
            if (info.versionCode == notifiedVersionCode) return
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Updates", NotificationManager.IMPORTANCE_DEFAULT))
            val open = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Neue Version verfügbar")
                .setContentText("BriroNor ${info.versionName} ist verfügbar.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            nm.notify(NOTIFICATION_ID, notification)
            notifiedVersionCode = info.versionCode
        }
    }
}
