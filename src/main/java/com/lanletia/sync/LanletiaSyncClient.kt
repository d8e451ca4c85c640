/*
 * HTTP client of the Lanletia sync server. fetchStatus reads GET <server>/api/status as JSON.
 * mergeBackup posts the base backup's bytes to <server>/api/merge and writes the merged backup that
 * comes back into outputFile; the counts and the revision come in X-Lanletia-* headers. Each call
 * sends the token as a bearer token, and any answer other than 2xx throws an IOException.
 * copyReplacing, shared with MainActivity's import, replaces a backup file only once the whole
 * stream has been read.
 */
package com.lanletia.sync

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

class LanletiaSyncClient {

    data class MergeResult(
        val revision: String,
        val inputFieldsCount: Int,
        val notesCount: Int,
        val highlightsCount: Int,
        val outputFile: File,
    )

    fun fetchStatus(serverUrl: String, token: String): SyncStatusResponse = call("$serverUrl/api/status", token) { conn ->
        val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        SyncStatusResponse(
            revision = json.optString("revision"),
            updatedAt = if (json.isNull("updatedAt")) null else json.getString("updatedAt"),
            preparationsCount = json.optInt("preparationsCount"),
            inputFieldsCount = json.optInt("inputFieldsCount"),
            notesCount = json.optInt("notesCount"),
            highlightsCount = json.optInt("highlightsCount"),
            latestTitle = if (json.isNull("latestTitle")) null else json.getString("latestTitle"),
        )
    }

    fun mergeBackup(serverBaseUrl: String, syncToken: String, baseBackup: File, outputFile: File): MergeResult =
        call("$serverBaseUrl/api/merge", syncToken, upload = baseBackup) { conn ->
            conn.inputStream.use { it.copyReplacing(outputFile) }
            fun count(name: String) = conn.getHeaderField("X-Lanletia-$name")?.toIntOrNull() ?: 0
            MergeResult(
                revision = conn.getHeaderField("X-Lanletia-Revision").orEmpty(),
                inputFieldsCount = count("Input-Fields"),
                notesCount = count("Notes"),
                highlightsCount = count("Highlights"),
                outputFile = outputFile,
            )
        }

    private fun <T> call(url: String, token: String, upload: File? = null, read: (HttpURLConnection) -> T): T {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.setRequestProperty("Authorization", "Bearer $token")
            if (upload != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/octet-stream")
                conn.setFixedLengthStreamingMode(upload.length())
                conn.outputStream.use { out -> upload.inputStream().use { it.copyTo(out) } }
            }
            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) throw IOException("Token refusé par le serveur")
            if (code !in 200..299) throw IOException("Erreur du serveur ($code)")
            return read(conn)
        } finally {
            conn.disconnect()
        }
    }
}

/**
 * Copies this stream beside [target] first, then moves it over [target], so a broken stream leaves
 * [target] whole.
 */
internal fun InputStream.copyReplacing(target: File) {
    val partial = File(target.path + ".part")
    partial.outputStream().use { copyTo(it) }
    Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
}
