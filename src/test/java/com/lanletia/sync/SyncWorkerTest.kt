/*
 * Runs SyncWorker directly against a stub sync server process and checks its result, the
 * preferences it writes and the notifications it posts. setUp readies WorkManager and
 * FileProvider, creates the notification channel and grants the notification permission before
 * each test; each test then drives the worker through configuration, backup and server states in
 * sequence, so later assertions rely on what earlier steps wrote.
 */
package com.lanletia.sync

import android.Manifest
import android.app.NotificationManager
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private lateinit var prefs: SyncPreferences
    /**
     * A getter, so each read sees every notification posted so far.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        setUpHost()
        prefs = SyncPreferences(context)
        NotificationHelper.ensureChannel(context)
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Each call builds a new worker and blocks until doWork returns.
     */
    private fun runWorker(): Result = runBlocking { TestListenableWorkerBuilder<SyncWorker>(context).build().doWork() }

    @Test
    fun mergesThenSkipsTheSameRevision() {
        SyncStub().use { stub ->
            prefs.configure(stub.url)
            writeBackup(prefs.getBaseBackupFile())
            assertEquals(Result.success(), runWorker())
            assert(prefs.hasMergedBackup())
            assertEquals("3 réponses · 1 note · 3 surlignages", prefs.getLastSyncSummary())
            assert(prefs.getLastMergedRevision().length == 16 && prefs.getLastSyncTimestamp() > 0)
            assertEquals("3 réponses · 1 note · 3 surlignages", shadowOf(notifications.single()).contentText)

            val before = prefs.getLastSyncTimestamp()
            // The pause means a second merge would store a newer timestamp, so an unchanged one
            // shows the same revision was skipped.
            Thread.sleep(5)
            assertEquals(Result.success(), runWorker())
            assertEquals(before, prefs.getLastSyncTimestamp())
            assertEquals(1, notifications.size)
        }
    }

    @Test
    fun skipsWithoutSetupBackupOrPreparationsAndRetriesWithoutServer() {
        // Nothing is configured yet, and the worker still reports success rather than retry.
        assertEquals(Result.success(), runWorker()) // not configured
        val empty = File(context.cacheDir, "empty.json").apply { writeText("{\"preparations\": []}") }
        SyncStub(empty.path).use { stub ->
            prefs.configure(stub.url)
            assertEquals(Result.success(), runWorker()) // no base backup
            writeBackup(prefs.getBaseBackupFile())
            assertEquals(Result.success(), runWorker()) // no preparations
            assertFalse(prefs.hasMergedBackup())
        }
        prefs.configure("http://127.0.0.1:9")
        // The test expects no server at this address, so the worker asks for a retry and posts
        // nothing.
        assertEquals(Result.retry(), runWorker())
        assertEquals(0, notifications.size)
    }
}
