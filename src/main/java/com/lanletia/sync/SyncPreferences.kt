/*
 * Stores sync settings and state in a private SharedPreferences file and locates the backup files
 * under the app's files directory. Setters use apply(), so a value is visible to later getters in
 * the process at once and is written to disk in the background. SyncWorker reads the URL and
 * token, requires isConfigured and hasBaseBackup, then compares the last merged revision before it
 * writes the merged backup file.
 */
package com.lanletia.sync

import android.content.Context
import android.content.SharedPreferences

import java.io.File

class SyncPreferences(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("lanletia_sync_prefs", Context.MODE_PRIVATE)

    /**
     * Falls back to the default URL when nothing is stored, and orEmpty turns a null into an empty
     * string.
     */
    fun getServerUrl(): String = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL).orEmpty()
    fun setServerUrl(value: String) = prefs.edit().putString(KEY_SERVER_URL, value.trim().trimEnd('/')).apply()

    fun getSyncToken(): String = prefs.getString(KEY_SYNC_TOKEN, "").orEmpty()
    /**
     * Trimmed so that the length check in isConfigured counts only real characters.
     */
    fun setSyncToken(value: String) = prefs.edit().putString(KEY_SYNC_TOKEN, value.trim()).apply()

    /**
     * Auto sync is on until it is explicitly turned off.
     */
    fun getAutoSyncEnabled(): Boolean = prefs.getBoolean(KEY_AUTO_SYNC_ENABLED, true)
    fun setAutoSyncEnabled(value: Boolean) = prefs.edit().putBoolean(KEY_AUTO_SYNC_ENABLED, value).apply()

    /**
     * An empty string means no revision has been merged yet, so it never equals a non-blank server
     * revision.
     */
    fun getLastMergedRevision(): String = prefs.getString(KEY_LAST_MERGED_REVISION, "").orEmpty()
    fun setLastMergedRevision(value: String) = prefs.edit().putString(KEY_LAST_MERGED_REVISION, value).apply()

    fun getLastSyncSummary(): String = prefs.getString(KEY_LAST_SYNC_SUMMARY, "").orEmpty()
    fun setLastSyncSummary(value: String) = prefs.edit().putString(KEY_LAST_SYNC_SUMMARY, value).apply()

    /**
     * A value of 0 means no sync has been recorded.
     */
    fun getLastSyncTimestamp(): Long = prefs.getLong(KEY_LAST_SYNC_TIMESTAMP, 0L)
    fun setLastSyncTimestamp(value: Long) = prefs.edit().putLong(KEY_LAST_SYNC_TIMESTAMP, value).apply()

    fun getBaseBackupName(): String = prefs.getString(KEY_BASE_BACKUP_NAME, "").orEmpty()
    fun setBaseBackupName(value: String) = prefs.edit().putString(KEY_BASE_BACKUP_NAME, value).apply()

    fun getBaseBackupUpdatedAt(): Long = prefs.getLong(KEY_BASE_BACKUP_UPDATED_AT, 0L)
    fun setBaseBackupUpdatedAt(value: Long) = prefs.edit().putLong(KEY_BASE_BACKUP_UPDATED_AT, value).apply()

    /**
     * Creates the backups directory when it is missing, so the base and merged files below always
     * have an existing parent folder.
     */
    fun getBackupsDir(): File = File(context.filesDir, "backups").apply { if (!exists()) mkdirs() }
    fun getBaseBackupFile(): File = File(getBackupsDir(), BASE_BACKUP_FILENAME)
    fun getMergedBackupFile(): File = File(getBackupsDir(), MERGED_BACKUP_FILENAME)
    /**
     * An existing but empty file counts as no backup.
     */
    fun hasBaseBackup(): Boolean = getBaseBackupFile().exists() && getBaseBackupFile().length() > 0L
    fun hasMergedBackup(): Boolean = getMergedBackupFile().exists() && getMergedBackupFile().length() > 0L
    /**
     * The "http" prefix accepts both http and https URLs, and the trimmed token must be at least
     * 16 characters.
     */
    fun isConfigured(): Boolean = getServerUrl().startsWith("http") && getSyncToken().length >= MIN_TOKEN_LENGTH

    private companion object {
        const val DEFAULT_SERVER_URL = "https://sync.example"
        const val BASE_BACKUP_FILENAME = "base_backup.jwlibrary"
        const val MERGED_BACKUP_FILENAME = "UserdataBackup_Lanletia_Latest.jwlibrary"
        const val MIN_TOKEN_LENGTH = 16
        const val KEY_SERVER_URL = "server_url"
        const val KEY_SYNC_TOKEN = "sync_token"
        const val KEY_AUTO_SYNC_ENABLED = "auto_sync_enabled"
        const val KEY_LAST_MERGED_REVISION = "last_merged_revision"
        const val KEY_LAST_SYNC_SUMMARY = "last_sync_summary"
        const val KEY_LAST_SYNC_TIMESTAMP = "last_sync_timestamp"
        const val KEY_BASE_BACKUP_NAME = "base_backup_name"
        const val KEY_BASE_BACKUP_UPDATED_AT = "base_backup_updated_at"
    }
}
