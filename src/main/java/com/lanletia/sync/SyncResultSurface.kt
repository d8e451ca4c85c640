/*
 * Renders the body of a feedback banner inside an animated visibility scope, reading mutable state
 * owned by the caller. The isError flag picks both the background and the foreground color, so the
 * text and the close icon always share one tint. The message comes from feedback, and pressing the
 * close button sets feedback to null, which is the only write this code makes to the shared state.
 */
package com.lanletia.sync

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Content of the animated feedback banner: shows the current feedback message
 * with error or success colors and a button that dismisses it.
 */
@Composable
internal fun AnimatedVisibilityScope.SyncResultSurface(
    isError: MutableState<Boolean>,
    feedback: MutableState<String?>,
    successContainer: Color,
    successTint: Color,
) {
    // Error banners use the theme's error container, while success banners use the color passed
    // in, so callers choose the success palette.
    val bg = if (isError.value) MaterialTheme.colorScheme.errorContainer else successContainer
    // The foreground is paired with the background: onErrorContainer for errors and successTint
    // otherwise.
    val fg = if (isError.value) MaterialTheme.colorScheme.onErrorContainer else successTint
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = bg
    ) {
        // The end padding is 4 dp against 12 dp at the start, which keeps the 36 dp close button
        // near the edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text all the width the button leaves, so long messages wrap
            // instead of pushing the button out; a null message shows as empty text.
            Text(
                text = feedback.value ?: "",
                modifier = Modifier.weight(1f),
                color = fg,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodySmall
            )
            // Clearing the message dismisses the banner
            IconButton(
                onClick = remember(feedback) { { feedback.value = null } },
                modifier = Modifier.size(36.dp)
            ) {
                // The icon takes the same fg tint as the text, so it switches colors with isError.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    tint = fg
                )
            }
        }
    }
}
