/*
 * Checks, under Robolectric, when SyncPreferences counts as configured and how it stores the URL,
 * the French summary and size strings of SyncSummaryFormatter, and how JwLibraryLauncher chooses
 * between an intent aimed at its target package and a system chooser. The launcher test calls
 * setUpHost first, takes its file from the merged-backup path and changes the shadow package
 * manager step by step, so its assertions rely on their order.
 */
package com.lanletia.sync

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun isConfiguredNeedsAnHttpUrlAndSixteenCharacterToken() {
        val prefs = SyncPreferences(context)
        assertFalse(prefs.isConfigured())
        // Surrounding spaces are trimmed, leaving exactly 16 characters, and the trailing slash is
        // dropped from the stored URL.
        prefs.configure("https://sync.example.org/", "  0123456789abcdef  ")
        assertTrue(prefs.isConfigured())
        assertEquals("https://sync.example.org", prefs.getServerUrl())
        // A 15-character token fails even though the URL is plain http.
        prefs.configure("http://127.0.0.1:8765", "0123456789abcde")
        assertFalse(prefs.isConfigured())
        prefs.configure("ftp://sync.example.org", "0123456789abcdef")
        assertFalse(prefs.isConfigured())
    }

    @Test
    fun summaryFormatting() {
        assertEquals("Aucune modification", SyncSummaryFormatter.formatMergeSummary(0, 0, 0))
        // Arguments are answers, notes and highlights in that order; zero counts are left out, 1
        // takes the singular and parts join with a middle dot.
        assertEquals("2 réponses · 1 note", SyncSummaryFormatter.formatMergeSummary(2, 1, 0))
        assertEquals("1 surlignage", SyncSummaryFormatter.formatMergeSummary(0, 0, 1))
        assertEquals("0 Ko", SyncSummaryFormatter.formatFileSize(0))
        // Sizes under 1 Ko round up to 1 Ko, and 1536 × 1024 bytes shows as 1,5 Mo with a decimal
        // comma.
        assertEquals("1 Ko", SyncSummaryFormatter.formatFileSize(500))
        assertEquals("1,5 Mo", SyncSummaryFormatter.formatFileSize(1536L * 1024))
        assertEquals("sync.example.org:8443", SyncSummaryFormatter.extractHost(" https://sync.example.org:8443/api "))
        assertEquals("Non défini", SyncSummaryFormatter.extractHost("https://"))
        val long = "UserdataBackup_2026-12-18_Lanletia_Pixel.jwlibrary"
        val short = SyncSummaryFormatter.truncateFilenameMiddle(long)
        assertEquals(32, short.length)
        // 17 leading characters, one ellipsis and 14 trailing ones make the 32-character result.
        assertEquals(long.take(17) + "…" + long.takeLast(14), short)
    }

    @Test
    fun restoreIntentTargetsJwLibraryAndFallsBackToTheChooser() {
        setUpHost()
        val file = writeBackup(SyncPreferences(context).getMergedBackupFile())
        assertNull(JwLibraryLauncher.createRestoreIntent(context, file).`package`)

        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = JwLibraryLauncher.JW_LIBRARY_PACKAGE })
        assertEquals(JwLibraryLauncher.JW_LIBRARY_PACKAGE, JwLibraryLauncher.createRestoreIntent(context, file).`package`)

        // JW Library is seen but takes no such file: the chooser opens over "*/*" instead.
        val app = shadowOf(context as android.app.Application)
        // An activity that nothing resolves now fails to start, and only the chooser is
        // registered, so success needs the chooser fallback.
        app.checkActivities(true)
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "android"; name = "ChooserActivity" }
        })
        assertTrue(JwLibraryLauncher.launchRestore(context, file))
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("*/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // A cache-directory file that was never written gives false instead of a launch.
        assertFalse(JwLibraryLauncher.launchRestore(context, File(context.cacheDir, "outside.jwlibrary")))
    }
}
