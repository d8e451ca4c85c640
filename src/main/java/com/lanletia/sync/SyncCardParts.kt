/*
 * Small pieces of the sync card drawn by LanletiaSyncContent: the press-scale modifier of its
 * buttons, the sync button's label, which follows the syncing holder, and the body of the panel
 * shown once a merged backup exists, whose button opens it in JW Library.
 */
package com.lanletia.sync

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Scales the element down to [scale] while [interactionSource] reports a press. */
fun Modifier.applePressScale(interactionSource: InteractionSource, scale: Float = 0.97f): Modifier = composed {
    val pressed by interactionSource.collectIsPressedAsState()
    val current by animateFloatAsState(if (pressed) scale else 1f, label = "pressScale")
    graphicsLayer {
        scaleX = current
        scaleY = current
    }
}

/** Libellé du bouton de synchronisation : il indique qu'une synchronisation est en cours. */
@Composable
internal fun SyncButtonLabel(syncing: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(imageVector = Icons.Default.Sync, contentDescription = null, modifier = Modifier.size(18.dp))
        Text(
            text = if (syncing.value) "Synchronisation en cours…" else "Synchroniser",
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold)
        )
    }
}

/** Panneau de la sauvegarde fusionnée, avec le bouton qui l'ouvre dans JW Library. */
@Composable
internal fun AnimatedVisibilityScope.AnimatedBody(haptic: HapticFeedback, onLaunchJwLibrary: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.primaryContainer) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = "Sauvegarde fusionnée prête", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onPrimaryContainer)
            Text(text = "Restaurez-la dans JW Library pour retrouver vos préparations.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onPrimaryContainer)
            Button(onClick = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onLaunchJwLibrary()
            }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                Icon(imageVector = Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, modifier = Modifier.size(18.dp))
                Text(text = "Ouvrir dans JW Library", modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}
