package com.lanletia.sync

import android.content.Context
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

const val TOKEN = "test-token-0123456789"

val context: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Creates WorkManager as the app's start-up provider does on a device, and empties FileProvider's
 * static path cache, which would keep an earlier test's files folder in this JVM.
 */
fun setUpHost() {
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** A small .jwlibrary: a zip with one entry. */
fun writeBackup(file: File, text: String = "{\"name\":\"UserdataBackup\"}"): File {
    ZipOutputStream(file.outputStream()).use { zip ->
        zip.putNextEntry(ZipEntry("manifest.json"))
        zip.write(text.toByteArray())
    }
    return file
}

fun SyncPreferences.configure(url: String, token: String = TOKEN) {
    setServerUrl(url)
    setSyncToken(token)
}

/** The stub sync server of stubs/, on a free loopback port. */
class SyncStub(data: String = "stubs/preparations.json") : AutoCloseable {
    private val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val process = ProcessBuilder("python3", "stubs/sync_server.py", "--port", "$port", "--token", TOKEN, "--data", data)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()

    init {
        var up = false
        for (i in 0 until 200) {
            up = try { Socket("127.0.0.1", port).close(); true } catch (_: IOException) { Thread.sleep(50); false }
            if (up) break
        }
        check(up) { "stub sync server did not start" }
    }

    override fun close() = process.destroy()
}
