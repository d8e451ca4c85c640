/*
 * The manual sync started by the card's sync button, done as SyncWorker does the background one:
 * status, then merge of the base backup into the merged backup file, off the main thread. It
 * records the revision, summary and time in prefs and in the screen's holders, shows the summary or
 * the failure in the feedback banner, and sets syncing back to false in every case.
 */
package com.lanletia.sync

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncJob(
    prefs: SyncPreferences,
    client: LanletiaSyncClient,
    hasMerged: MutableState<Boolean>,
    lastSummary: MutableState<String>,
    lastSyncTs: MutableLongState,
    isError: MutableState<Boolean>,
    feedbackText: MutableState<String?>,
    syncing: MutableState<Boolean>,
) {
    try {
        if (!prefs.hasBaseBackup()) throw IllegalStateException("Importez d'abord une sauvegarde")
        val summary = withContext(Dispatchers.IO) {
            val status = client.fetchStatus(prefs.getServerUrl(), prefs.getSyncToken())
            val result = client.mergeBackup(prefs.getServerUrl(), prefs.getSyncToken(), prefs.getBaseBackupFile(), prefs.getMergedBackupFile())
            prefs.setLastMergedRevision(result.revision.ifBlank { status.revision })
            SyncSummaryFormatter.formatMergeSummary(result.inputFieldsCount, result.notesCount, result.highlightsCount)
        }
        val now = System.currentTimeMillis()
        prefs.setLastSyncSummary(summary)
        prefs.setLastSyncTimestamp(now)
        hasMerged.value = true
        lastSummary.value = summary
        lastSyncTs.longValue = now
        isError.value = false
        feedbackText.value = summary
    } catch (e: Exception) {
        isError.value = true
        feedbackText.value = "Échec de la synchronisation : " + (e.message ?: e.javaClass.simpleName)
    } finally {
        syncing.value = false
    }
}
