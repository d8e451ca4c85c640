/*
 * Shows an eye icon button that flips a caller-owned boolean deciding whether the sync token is
 * shown. The icon and its French accessibility label both follow the current value: a crossed eye
 * while the token is visible, an open eye while it is hidden. Each press plays a haptic tick and
 * then toggles the flag.
 */
package com.lanletia.sync

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp

/** Toggles the visibility of the token field, with a haptic tick on each press. */
@Composable
internal fun SyncTokenHapticButton(
    haptic: HapticFeedback,
    showToken: MutableState<Boolean>,
) {
    IconButton(
        content = {
            Icon(
                imageVector = if (showToken.value) Icons.Default.VisibilityOff
                else Icons.Default.Visibility,
                contentDescription = if (showToken.value) "Masquer le token"
                else "Afficher le token",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        onClick = remember(haptic) {
            {
                // The tick plays before the state change, so the tick and the toggle happen in the
                // same click.
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                // The value is read at press time, so repeated presses alternate between true and
                // false.
                showToken.value = !showToken.value
            }
        }
    )
}
