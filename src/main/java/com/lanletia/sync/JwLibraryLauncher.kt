/*
 * Opens the merged backup in another app through a content URI from this app's FileProvider, so
 * the receiver never needs direct file access. createRestoreIntent builds a VIEW intent and pins
 * it to the JW Library package only when isJwLibraryInstalled finds that package. launchRestore
 * starts that intent and, on any exception, retries with a chooser over a wildcard-typed intent.
 * It returns false only when both attempts throw.
 */
package com.lanletia.sync

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Ouvre JW Library sur le backup fusionné afin d'en lancer la restauration.
 *
 * Le fichier est partagé via le FileProvider de l'app. Si JW Library est installé,
 * l'intent lui est adressé directement ; sinon Android résout lui-même le composant.
 * En cas d'échec, on se rabat sur le sélecteur "Ouvrir avec..." d'Android.
 */
object JwLibraryLauncher {

    const val JW_LIBRARY_PACKAGE = "org.jw.jwlibrary.mobile"

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent or not visible to
     * this app, which maps to false; any other exception reaches the caller.
     */
    fun isJwLibraryInstalled(context: Context): Boolean {
        return try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(JW_LIBRARY_PACKAGE, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun createRestoreIntent(context: Context, jwLibraryFile: File): Intent {
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority; launchRestore catches that.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            jwLibraryFile,
        )
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/octet-stream")
            // The read grant lets the receiving app open the content URI. NEW_TASK is needed
            // because the context may not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            // Si JW Library est installé, l'intent lui est adressé directement.
            if (isJwLibraryInstalled(context)) setPackage(JW_LIBRARY_PACKAGE)
        }
    }

    /** Essaie d'ouvrir JW Library sur le backup fusionné. true si une activité a pu être lancée. */
    fun launchRestore(context: Context, jwLibraryFile: File): Boolean {
        // Catches ActivityNotFoundException when nothing matches the pinned package or type, and
        // also FileProvider failures, which would fail again in the fallback.
        return try {
            context.startActivity(createRestoreIntent(context, jwLibraryFile))
            true
        } catch (_: Exception) {
            // Dernier recours : ouvrir le sélecteur classique sans pré-sélection du package.
            try {
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    jwLibraryFile,
                )
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    // The wildcard type widens matching beyond apps that accept octet-stream.
                    setDataAndType(uri, "*/*")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(
                    Intent.createChooser(intent, "Importer dans JW Library").apply {
                        // The chooser is the intent actually started, so it needs its own NEW_TASK
                        // flag.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                )
                true
            } catch (_: Exception) {
                false
            }
        }
    }
}
