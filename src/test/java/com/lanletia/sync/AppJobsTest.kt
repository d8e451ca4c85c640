package com.lanletia.sync

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var prefs: SyncPreferences
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        setUpHost()
        prefs = SyncPreferences(context)
    }

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity {
        lateinit var activity: MainActivity
        scenario = ActivityScenario.launch(intent.setClass(context, MainActivity::class.java))
        scenario.onActivity { activity = it }
        compose.waitForIdle()
        return activity
    }

    private fun periodicWork(): List<WorkInfo.State> =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("lanletia_jwlibrary_periodic_sync").get().map { it.state }

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startsFromLauncher() {
        launch()
        compose.onNodeWithText("Aucune sauvegarde").assertExists()
        compose.onNodeWithText("Synchroniser").assertIsEnabled()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), periodicWork())
        assertNotNull(context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(NotificationHelper.CHANNEL_ID))
    }

    @Test
    fun importsSharedAndOpenedBackups() {
        val shared = writeBackup(File(context.cacheDir, "UserdataBackup_2026.jwlibrary"))
        val activity = launch(Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)))
        compose.onNodeWithText("Sauvegarde importée").assertExists()
        compose.onNodeWithText("Sauvegarde prête").assertExists()
        compose.onNodeWithText("UserdataBackup_2026.jwlibrary · 1 Ko").assertExists()
        assertTrue(shared.readBytes().contentEquals(prefs.getBaseBackupFile().readBytes()))

        val opened = writeBackup(File(context.cacheDir, "Autre.jwlibrary"), "x".repeat(3000))
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.fromFile(opened)))
        compose.onNodeWithText("Autre.jwlibrary", substring = true).assertExists()
        assertEquals("Autre.jwlibrary", prefs.getBaseBackupName())

        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.fromFile(File(context.cacheDir, "absente.jwlibrary"))))
        compose.onNodeWithText("absente.jwlibrary", substring = true).assertExists()
        assertTrue(activity.incomingIsError)
        assertEquals("Autre.jwlibrary", prefs.getBaseBackupName())

        val before = prefs.getBaseBackupFile().readBytes()
        val cut = Uri.parse("content://com.example.files/Coupée.jwlibrary")
        shadowOf(activity.contentResolver).registerInputStream(cut, object : InputStream() {
            var left = 2000
            override fun read() = if (left-- > 0) 'x'.code else throw IOException("Lecture interrompue")
        })
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, cut))
        assertTrue(activity.incomingIsError)
        assertTrue(before.contentEquals(prefs.getBaseBackupFile().readBytes()))

        scenario.recreate()
        assertEquals("Autre.jwlibrary", prefs.getBaseBackupName())
        assertTrue(before.contentEquals(prefs.getBaseBackupFile().readBytes()))
    }

    @Test
    fun pickerImportsAndReplaces() {
        val activity = launch()
        compose.onNodeWithText("Importer une sauvegarde").performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val picked = writeBackup(File(context.cacheDir, "Choisie.jwlibrary"))
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        compose.onNodeWithText("Sauvegarde prête").assertExists()
        assertEquals("Choisie.jwlibrary", prefs.getBaseBackupName())

        compose.onNodeWithContentDescription("Remplacer la sauvegarde").performClick()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun connectionSettings() {
        launch()
        compose.onNodeWithText("sync.example").assertExists()
        compose.onNodeWithText("Serveur").performScrollTo().performTextReplacement("http://127.0.0.1:9/")
        compose.onNodeWithText("127.0.0.1:9").assertExists()
        compose.onNodeWithContentDescription("Afficher le token").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Masquer le token").assertExists()

        compose.onNodeWithText("Connexion").performScrollTo().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Serveur").assertDoesNotExist()
        compose.onNodeWithText("Synchroniser").performClick()
        compose.onNodeWithText("Renseignez le serveur et le token").assertExists()
        compose.onNodeWithText("Serveur").assertExists()
        assertEquals("http://127.0.0.1:9", prefs.getServerUrl())
    }

    @Test
    fun manualSyncMergesThroughTheServer() {
        SyncStub().use { stub ->
            prefs.configure(stub.url)
            writeBackup(prefs.getBaseBackupFile())
            launch()
            compose.onNodeWithText("Synchroniser").performClick()
            waitForText("Sauvegarde fusionnée prête")
            assertEquals(2, compose.onAllNodesWithText("3 réponses · 1 note · 3 surlignages").fetchSemanticsNodes().size)
            compose.onNodeWithText("Synchroniser").assertIsEnabled()
            ZipFile(prefs.getMergedBackupFile()).use { zip ->
                assertNotNull(zip.getEntry("manifest.json"))
                assertNotNull(zip.getEntry("lanletia_preparations.json"))
            }
            assertTrue(prefs.getLastMergedRevision().isNotBlank())
        }
    }

    @Test
    fun syncFailuresShowAnErrorBanner() {
        SyncStub().use { stub ->
            prefs.configure(stub.url)
            launch()
            compose.onNodeWithText("Synchroniser").performClick()
            waitForText("Importez d'abord une sauvegarde")

            writeBackup(prefs.getBaseBackupFile())
            compose.onNodeWithText("Connexion").performScrollTo().performClick()
            compose.onNodeWithText("Token").performScrollTo().performTextReplacement("wrong-token-0123456789")
            compose.onNodeWithText("Synchroniser").performClick()
            waitForText("Token refusé par le serveur")
            compose.onNodeWithText("Synchroniser").assertIsEnabled()

            compose.onNodeWithText("Serveur").performScrollTo().performTextReplacement("http://127.0.0.1:9")
            compose.onNodeWithText("Token").performScrollTo().performTextReplacement(TOKEN)
            compose.onNodeWithText("Synchroniser").performClick()
            waitForText("Échec de la synchronisation")
            compose.onNodeWithText("Token refusé", substring = true).assertDoesNotExist()
            assertFalse(prefs.hasMergedBackup())
        }
    }

    @Test
    fun restoreOpensTheMergedBackup() {
        writeBackup(prefs.getMergedBackupFile())
        val activity = launch()
        compose.onNodeWithText("Ouvrir dans JW Library").performScrollTo().performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("content://com.lanletia.sync.fileprovider/backups/UserdataBackup_Lanletia_Latest.jwlibrary", started.data.toString())
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // Nothing can open it: no JW Library, and this app's own VIEW filter taken away.
        shadowOf(activity.packageManager).removeActivity(activity.componentName)
        shadowOf(activity.application).checkActivities(true)
        compose.onNodeWithText("Ouvrir dans JW Library").performScrollTo().performClick()
        compose.onNodeWithText("JW Library introuvable sur cet appareil").assertExists()
    }

    @Test
    fun autoSyncSwitchSchedulesAndCancels() {
        launch()
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertFalse(prefs.getAutoSyncEnabled())
        assertEquals(listOf(WorkInfo.State.CANCELLED), periodicWork())
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertTrue(prefs.getAutoSyncEnabled())
        assertTrue(WorkInfo.State.ENQUEUED in periodicWork())
    }
}
