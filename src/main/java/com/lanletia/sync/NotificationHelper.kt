/*
 * Owns the app's notification channel and the "backup ready" notification that SyncWorker posts
 * after a background merge. Tapping the notification opens the merged file as JwLibraryLauncher
 * does. Nothing is posted while POST_NOTIFICATIONS is not granted.
 */
package com.lanletia.sync

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.io.File

object NotificationHelper {
    const val CHANNEL_ID = "lanletia_sync"
    const val BACKUP_READY_ID = 1

    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, "Synchronisation", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Sauvegardes fusionnées prêtes pour JW Library"
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    fun showBackupReadyNotification(context: Context, outputFile: File, summary: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val openIntent = PendingIntent.getActivity(
            context, 0, JwLibraryLauncher.createRestoreIntent(context, outputFile),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle("Sauvegarde fusionnée prête")
            .setContentText(summary)
            .setContentIntent(openIntent)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(BACKUP_READY_ID, notification)
    }
}
