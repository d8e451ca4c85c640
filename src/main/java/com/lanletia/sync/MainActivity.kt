/*
 * Hosts the Compose screen and takes in backup files sent to the app. onCreate creates prefs, the
 * notification channel and the worker schedule, then imports the URI of the launching intent (on
 * the first creation only, not on a recreation such as a rotation), and only then sets content.
 * onNewIntent routes later intents through the same import path. Each import copies the URI's
 * bytes into prefs.baseBackupFile and records the name and time. It then updates the observable
 * fields incomingMessage, incomingIsError and refreshCounter, which the screen receives as
 * parameters, so any change recomposes it.
 */
package com.lanletia.sync

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Activité unique. Deux rôles :
 * 1) Réception du backup JW Library via ACTION_VIEW / ACTION_SEND. Le fichier reçu est
 *    copié dans le fichier de sauvegarde de base géré par [SyncPreferences].
 * 2) Interface de suivi du flux restaurer → synchroniser → importer dans JW Library.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before any use; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: SyncPreferences

    // Message court affiché à l'écran après un import ou un échec.
    var incomingMessage by mutableStateOf<String?>(null)
    // Compteur incrémenté à chaque import réussi pour signaler à l'écran que la sauvegarde a changé.
    var refreshCounter by mutableLongStateOf(0L)
        /**
         * Only this class increments it, so any change in value means a successful import.
         */
        private set
    /**
     * Always set together with incomingMessage to tell whether that message reports a failure.
     */
    var incomingIsError by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Must come before handleIncomingIntent, because saveIncomingBackup writes through prefs.
        prefs = SyncPreferences(this)
        NotificationHelper.ensureChannel(this)
        // Applique le planning de synchronisation au lancement.
        SyncWorker.schedule(this, prefs.getAutoSyncEnabled())

        // Handles the intent that created the activity; later intents arrive through onNewIntent. A
        // recreation keeps that intent but must not import it again over a newer backup.
        if (savedInstanceState == null) handleIncomingIntent(intent)

        setContent {
            LanletiaSyncTheme {
                LanletiaSyncScreen(
                    prefs = prefs,
                    incomingMessage = incomingMessage,
                    incomingIsError = incomingIsError,
                    refreshCounter = refreshCounter,
                    onBackupPicked = { uri ->
                        saveIncomingBackup(uri)
                    },
                    onRestoreClicked = {
                        if (prefs.hasMergedBackup()) {
                            // Runs only when a merged backup exists. A false result means both the
                            // direct launch and the chooser threw.
                            val launched = JwLibraryLauncher.launchRestore(this, prefs.getMergedBackupFile())
                            if (!launched) {
                                incomingIsError = true
                                incomingMessage = "JW Library introuvable sur cet appareil"
                            }
                        }
                    },
                    onAutoSyncToggled = { enabled ->
                        prefs.setAutoSyncEnabled(enabled)
                        SyncWorker.schedule(this, enabled)
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) return
        // VIEW carries the file in data and SEND carries it in EXTRA_STREAM. Other actions, such
        // as a plain launcher start, give null, so nothing is imported.
        val uri: Uri? = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND -> {
                // The typed getParcelableExtra overload exists only from API 33, so older versions
                // use the deprecated untyped call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                }
            }
            else -> null
        }
        uri?.let { saveIncomingBackup(it) }
    }

    /**
     * Also called from the screen's picker callback. The name and timestamp are written only after
     * the copy succeeds, so a failure leaves them, and the current backup file, unchanged. For
     * example, a stream that cannot be opened leaves the old name and shows "Flux introuvable".
     */
    fun saveIncomingBackup(uri: Uri) {
        try {
            // When no name can be resolved, the stored name falls back to "backup.jwlibrary".
            val displayName = resolveDisplayName(uri) ?: "backup.jwlibrary"
            // openInputStream can return null; throwing sends that case to the catch block with a
            // readable message.
            val stream = contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("Flux introuvable")
            // Copied into a side file first, so a read error leaves the current backup whole.
            stream.use { input -> input.copyReplacing(prefs.getBaseBackupFile()) }
            prefs.setBaseBackupName(displayName)
            // Epoch milliseconds.
            prefs.setBaseBackupUpdatedAt(System.currentTimeMillis())
            incomingIsError = false
            incomingMessage = "Sauvegarde importée"
            // Indique à l'écran que la sauvegarde a changé.
            refreshCounter += 1
        } catch (e: Exception) {
            incomingIsError = true
            // Exceptions without a message fall back to the generic French text.
            incomingMessage = e.message ?: "Impossible d'importer le fichier"
        }
    }

    private fun resolveDisplayName(uri: Uri): String? {
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // getColumnIndex returns -1 when the column is absent, and moveToFirst is false on an
            // empty cursor; both cases fall through to the path segment.
            if (idx >= 0 && cursor.moveToFirst()) return cursor.getString(idx)
        }
        return uri.lastPathSegment
    }
}
