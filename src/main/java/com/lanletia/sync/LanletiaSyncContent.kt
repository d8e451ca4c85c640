/*
 * Draws a sync card with four parts: whether a backup file is present, a button to import or
 * replace it, a sync button, and animated panels for the merge result and for feedback, with a
 * footer showing the last run. The class owns no state of its own. The caller passes in every
 * value as a Compose state holder, and any change to one of them triggers a recomposition of
 * invoke. The sync click writes the connection settings to prefs and, when they are complete,
 * launches syncJob in the given scope. syncJob receives the same holders, so its updates to
 * hasMerged, lastSummary, lastSyncTs, isError, feedbackText and syncing show up here directly.
 */
package com.lanletia.sync

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The constructor parameters split into two groups. The Color and SpringSpec values only style the
 * card. The MutableState and MutableLongState holders are read when drawing and written by the
 * click handlers or by syncJob.
 */
internal class LanletiaSyncContent(
    private val haptic: HapticFeedback,
    private val filePickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val prefs: SyncPreferences,
    private val isError: MutableState<Boolean>,
    private val feedbackText: MutableState<String?>,
    private val scope: CoroutineScope,
    private val client: LanletiaSyncClient,
    private val hasMerged: MutableState<Boolean>,
    private val lastSummary: MutableState<String>,
    private val lastSyncTs: MutableLongState,
    private val smoothSizeSpring: SpringSpec<IntSize>,
    private val successContainer: Color,
    private val warningContainer: Color,
    private val hasBase: MutableState<Boolean>,
    private val successTint: Color,
    private val warningTint: Color,
    private val baseName: MutableState<String>,
    private val baseSizeBytes: MutableLongState,
    private val syncing: MutableState<Boolean>,
    private val serverUrl: MutableState<String>,
    private val syncToken: MutableState<String>,
    private val connectionExpanded: MutableState<Boolean>,
    private val onLaunchJwLibrary: () -> Unit
) {
    /**
     * Declared as an operator so a composable can draw an instance by calling it like a function.
     */
    @Composable
    operator fun invoke() {
        // Saves the connection settings, then starts a sync unless they are incomplete.
        fun onSyncClick() {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            // Both values are saved before the isConfigured check. The URL and token typed by the
            // user are therefore persisted even when the check fails and no sync starts.
            prefs.setServerUrl(serverUrl.value)
            prefs.setSyncToken(syncToken.value)
            if (!prefs.isConfigured()) {
                // On failure the card shows an error message and opens the connection section so
                // the missing fields are visible. syncing stays false, so the sync button remains
                // enabled.
                isError.value = true
                feedbackText.value = "Renseignez le serveur et le token"
                connectionExpanded.value = true
                return
            }
            // The sync button's enabled flag is !syncing.value. Setting syncing first disables the
            // button on the next recomposition, so repeated taps cannot start a second job.
            // Clearing feedbackText hides any earlier message while this run is in progress.
            syncing.value = true
            isError.value = false
            feedbackText.value = null
            scope.launch {
                // Nothing in this class sets syncing back to false. The button stays disabled
                // until syncJob, which receives the syncing holder, changes it.
                syncJob(prefs, client, hasMerged, lastSummary, lastSyncTs, isError, feedbackText, syncing)
            }
        }

        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The badge colour and the icon below both depend on hasBase. They show the
                // success pair when a backup is present and the warning pair when it is not.
                Box(modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (hasBase.value) successContainer else warningContainer), contentAlignment = Alignment.Center) {
                    Icon(imageVector = if (hasBase.value) Icons.Default.CheckCircle else Icons.Default.WarningAmber, contentDescription = null, tint = if (hasBase.value) successTint else warningTint, modifier = Modifier.size(20.dp))
                }
                Column(modifier = Modifier.weight(1.0f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(text = if (hasBase.value) "Sauvegarde prête" else "Aucune sauvegarde", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
                    if (hasBase.value) {
                        // A blank stored name falls back to a fixed label. The name is then
                        // shortened by truncateFilenameMiddle, and the byte count is formatted
                        // before display.
                        val name = if (baseName.value.isBlank()) "base_backup.jwlibrary" else baseName.value
                        val truncated = SyncSummaryFormatter.truncateFilenameMiddle(name)
                        val sizeStr = SyncSummaryFormatter.formatFileSize(baseSizeBytes.longValue)
                        // The "tnum" font feature gives digits equal widths, so the size text
                        // keeps its width when its digits change. A line that is still too long
                        // ends in an ellipsis.
                        Text(text = "$truncated \u00b7 $sizeStr", style = MaterialTheme.typography.bodySmall.copy(fontFeatureSettings = "tnum"), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    } else {
                        Text(text = "Partagez depuis JW Library ou importez un fichier", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // Compact button to replace the existing backup through the file picker.
                if (hasBase.value) {
                    // The remembered interaction source goes to both applePressScale and the
                    // Surface, so the scale modifier reacts to the Surface's own presses. Because
                    // remember is called inside the hasBase branch, the source is dropped whenever
                    // the branch leaves the composition.
                    val interactionSource = remember { MutableInteractionSource() }
                    val shape = RoundedCornerShape(12.dp)
                    val containerColor = MaterialTheme.colorScheme.surfaceVariant
                    val baseModifier = Modifier.size(40.dp).applePressScale(interactionSource, 0.93f)
                    // The icon has no content description, so this semantics label is the button's
                    // only accessible name.
                    val surfaceModifier = baseModifier.semantics { contentDescription = "Remplacer la sauvegarde" }
                    Surface(onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        filePickerLauncher.launch(arrayOf("*/*"))
                    }, modifier = surfaceModifier, shape = shape, color = containerColor, interactionSource = interactionSource) {
                        Icon(imageVector = Icons.Default.FolderOpen, contentDescription = null, modifier = Modifier.size(18.dp))
                    }
                }
            }
            // This full-width import button is shown only when there is no backup. The compact
            // replace button above is shown only when there is one, so at most one picker button
            // appears.
            if (!hasBase.value) {
                val interactionSource = remember { MutableInteractionSource() }
                val shape = RoundedCornerShape(14.dp)
                val buttonColors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.surfaceVariant, contentColor = MaterialTheme.colorScheme.onSurface)
                // The three arguments give zero elevation for the default, pressed and focused
                // states, so the button stays flat in all of them.
                val buttonElevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp)
                val padding = PaddingValues(horizontal = 16.dp, vertical = 13.dp)
                val baseModifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .applePressScale(interactionSource)
                Button(onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    filePickerLauncher.launch(arrayOf("*/*"))
                }, modifier = baseModifier, colors = buttonColors, shape = shape, contentPadding = padding, elevation = buttonElevation, interactionSource = interactionSource) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(imageVector = Icons.Default.FolderOpen, contentDescription = null, modifier = Modifier.size(18.dp))
                        Text(text = "Importer une sauvegarde", style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold))
                    }
                }
            }
            // The sync button is always shown, whatever hasBase is. Only its enabled state
            // changes, following syncing.
            val interactionSource = remember { MutableInteractionSource() }
            val enabled = !syncing.value
            val shape = RoundedCornerShape(14.dp)
            val buttonColors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary)
            val buttonElevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp)
            val baseModifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .applePressScale(interactionSource)
            Button(onClick = { onSyncClick() }, modifier = baseModifier, enabled = enabled, colors = buttonColors, shape = shape, elevation = buttonElevation, interactionSource = interactionSource) {
                // SyncButtonLabel receives the syncing holder, so the label can change while a run
                // is in progress without this method rebuilding it.
                SyncButtonLabel(syncing)
            }
            // The merge panel expands and fades in with the shared spring when hasMerged becomes
            // true, and shrinks and fades out when it becomes false.
            AnimatedVisibility(visible = hasMerged.value, enter = expandVertically(smoothSizeSpring) + fadeIn(), exit = shrinkVertically(smoothSizeSpring) + fadeOut()) {
                AnimatedBody(haptic, onLaunchJwLibrary)
            }
            // An empty or blank string hides the feedback panel just as null does. For example, ""
            // and " " both leave hasFeedback false.
            val hasFeedback = !feedbackText.value.isNullOrBlank()
            AnimatedVisibility(visible = hasFeedback, enter = expandVertically(smoothSizeSpring) + fadeIn(), exit = shrinkVertically(smoothSizeSpring) + fadeOut()) {
                // SyncResultSurface gets the isError and feedbackText holders, not their current values,
                // so it reads them directly.
                SyncResultSurface(isError, feedbackText, successContainer, successTint)
            }
            // Footer with the last sync summary and its timestamp.
            if (lastSummary.value.isNotBlank() && lastSyncTs.longValue > 0L) {
                // The formatter is remembered so it is not rebuilt on each recomposition, and the
                // French locale is fixed. A timestamp on 5 March at 14:07 prints as "05/03 ·
                // 14:07" in the device's default time zone.
                val sdf = remember { SimpleDateFormat("dd/MM \u00b7 HH:mm", Locale.FRANCE) }
                HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    // Only the summary has weight 1. It therefore gives up space and ends in an
                    // ellipsis, while the timestamp keeps its full width.
                    Text(text = lastSummary.value, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1.0f))
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(text = sdf.format(Date(lastSyncTs.longValue)), style = MaterialTheme.typography.labelMedium.copy(fontFeatureSettings = "tnum"), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f))
                }
            }
        }
    }
}
