/*
 * Draws the log entry at position i as a row with a faint divider under it; the button label
 * depends on pairing and lock state.
 */
package nz.co.zaldator.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import nz.co.zaldator.proxy.QueryLogEntry

@Composable
internal fun LazyItemScope.ActivityLogItem(
    i: Int,
    items: List<QueryLogEntry>,
    state: UiState,
    onAllow: (QueryLogEntry) -> Unit,
    onReport: (QueryLogEntry) -> Unit
) {
    val entry = items[i]
    // Only a state that is both paired and locked gives Ask; when unpaired, the label is Allow
    // whatever locked is.
    val label = if(state.paired) {
        if(state.locked) { "Ask" } else { "Allow" }
    } else "Allow"

    LogRow(entry, label, onAllow, onReport)
    HorizontalDivider(
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
    )
}
