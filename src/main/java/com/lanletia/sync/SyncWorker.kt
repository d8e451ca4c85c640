/*
 * Runs the periodic background merge. When sync is configured and a base backup exists, it fetches
 * the server status and stops early if there are no preparations, or if the current revision was
 * already merged and its output file is still there. Otherwise it merges into the merged backup
 * file, then records the revision, summary and time in SyncPreferences and shows a notification.
 * schedule turns the single named periodic job on or off.
 */
package com.lanletia.sync

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val prefs = SyncPreferences(applicationContext)
        // A missing setup ends the run as success rather than failure, so WorkManager does not
        // retry and just waits for the next period.
        if (!prefs.isConfigured() || !prefs.hasBaseBackup()) return@withContext Result.success()

        val client = LanletiaSyncClient()
        try {
            val status = client.fetchStatus(prefs.getServerUrl(), prefs.getSyncToken())
            if (status.preparationsCount == 0) return@withContext Result.success()
            // Nothing to do when this revision was already merged and its backup is still on disk.
            if (status.revision.isNotBlank() && status.revision == prefs.getLastMergedRevision() && prefs.hasMergedBackup()) {
                return@withContext Result.success()
            }

            val mergeResult = client.mergeBackup(
                serverBaseUrl = prefs.getServerUrl(),
                syncToken = prefs.getSyncToken(),
                baseBackup = prefs.getBaseBackupFile(),
                outputFile = prefs.getMergedBackupFile(),
            )
            val summary = SyncSummaryFormatter.formatMergeSummary(
                responses = mergeResult.inputFieldsCount,
                notes = mergeResult.notesCount,
                highlights = mergeResult.highlightsCount,
            )
            // Falls back to the status revision when the merge result's revision is blank, so the
            // skip check on the next run can still match.
            prefs.setLastMergedRevision(mergeResult.revision.ifBlank { status.revision })
            prefs.setLastSyncSummary(summary)
            prefs.setLastSyncTimestamp(System.currentTimeMillis())
            NotificationHelper.showBackupReadyNotification(
                context = applicationContext,
                outputFile = mergeResult.outputFile,
                summary = summary,
            )
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "lanletia_jwlibrary_periodic_sync"

        fun schedule(context: Context, enabled: Boolean) {
            val workManager = WorkManager.getInstance(context)
            if (!enabled) {
                workManager.cancelUniqueWork(UNIQUE_WORK_NAME)
                return
            }

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Fifteen minutes is the shortest interval WorkManager allows for periodic work, and
            // the job runs only while a network is connected.
            val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()

            // UPDATE keeps the existing job under this name and applies the new request to it, so
            // calling schedule repeatedly never creates duplicate jobs.
            workManager.enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }
    }
}
