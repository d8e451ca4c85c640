/*
 * Builds short French display strings for sync results: merge counts, file sizes, server host and
 * shortened file names.
 */
package com.lanletia.sync

import java.util.Locale

object SyncSummaryFormatter {
    fun formatMergeSummary(
        responses: Int,
        notes: Int,
        highlights: Int,
    ): String {
        val parts = mutableListOf<String>()
        // Zero counts are left out, so (2, 1, 0) gives "2 réponses · 1 note".
        if (responses > 0) parts += pluralize(responses, "réponse", "réponses")
        if (notes > 0) parts += pluralize(notes, "note", "notes")
        if (highlights > 0) parts += pluralize(highlights, "surlignage", "surlignages")
        return if (parts.isEmpty()) "Aucune modification" else parts.joinToString(" · ")
    }

    fun formatFileSize(bytes: Long): String {
        // Negative sizes also show as "0 Ko".
        if (bytes <= 0L) return "0 Ko"
        val kb = bytes / 1024.0
        // From 1024 KB upward it shows megabytes with one decimal and a French comma; below that
        // it shows whole kilobytes, rounded down but at least 1, so 500 bytes shows "1 Ko".
        return if (kb >= 1024) {
            String.format(Locale.FRANCE, "%.1f Mo", kb / 1024.0)
        } else {
            "${(bytes / 1024).coerceAtLeast(1)} Ko"
        }
    }

    fun extractHost(url: String): String {
        val cleaned = url.trim()
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore("/")
        return cleaned.ifBlank { "Non défini" }
    }

    fun truncateFilenameMiddle(filename: String, maxLength: Int = 32): String {
        if (filename.length <= maxLength) return filename
        // With the default length of 32, the end keeps 14 characters and the start keeps 17, so
        // the result plus "…" is exactly 32 characters.
        val keepEnd = (maxLength / 2).coerceAtMost(14)
        val keepStart = (maxLength - keepEnd - 1).coerceAtLeast(6)
        return filename.take(keepStart) + "…" + filename.takeLast(keepEnd)
    }

    private fun pluralize(count: Int, singular: String, plural: String): String =
        if (count == 1) "1 $singular" else "$count $plural"
}
