/*
 * Holds the server's sync status; SyncWorker reads its revision and preparationsCount.
 */
package com.lanletia.sync

data class SyncStatusResponse(
    val revision: String,
    val updatedAt: String?,
    val preparationsCount: Int,
    val inputFieldsCount: Int,
    val notesCount: Int,
    val highlightsCount: Int,
    val latestTitle: String?,
)
