/*
 * Shows the recent lookup log with a two-way filter kept in saveable state. The filter picks
 * either all of state.recent or only the rows whose outcome is BLOCKED or WOULD_BLOCK. That one
 * filtered list drives both the empty message and the lazy list. Each row is drawn by
 * ActivityLogItem from its index and the filtered list, and row actions go back out through
 * onAllow and onBlock with the row's name.
 */
package nz.co.zaldator.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nz.co.zaldator.proxy.Outcome

/**
 * The lookup log, newest first: every lookup, or only the blocked (and would-block) ones. A
 * blocked row offers Allow (Ask, where the partners decide), which calls [onAllow] with its name;
 * a row that went through offers Report, which calls [onBlock].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivityScreen(
    state: UiState,
    onAllow: (String) -> Unit,
    onBlock: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the chosen filter across configuration changes; it starts false, so
    // the full log shows first.
    var blockedOnly by rememberSaveable { mutableStateOf(false) }
    // Recomputed on each recomposition from state.recent, keeping its order. WOULD_BLOCK is
    // included so that in watch-only mode the filter still lists what would have been blocked.
    val shown = if (blockedOnly) {
        state.recent.filter { it.outcome == Outcome.BLOCKED || it.outcome == Outcome.WOULD_BLOCK }
    } else state.recent

    Column(modifier.fillMaxSize()) {
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(16.dp)) {
            // The empty icon slots keep the two labels alone in their halves.
            SegmentedButton(
                selected = !blockedOnly,
                onClick = { blockedOnly = false },
                shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                icon = emptyContentFirst,
                label = everythingLabel,
            )
            // Its selected state is the negation of the first button's, so exactly one half is
            // ever selected.
            SegmentedButton(
                selected = blockedOnly,
                onClick = { blockedOnly = true },
                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                icon = emptyContentSecond,
                label = blockedOnlyLabel,
            )
        }
        // Checks the filtered list, so a log that has lookups but none blocked still shows
        // "Nothing blocked lately." under the blocked filter.
        if (shown.isEmpty()) {
            Box(Modifier.padding(horizontal = 16.dp)) {
                Muted(if (blockedOnly) "Nothing blocked lately." else "Nothing looked up yet.")
            }
        } else {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp)) {
                // Rows are addressed by index alone, so the same shown list must go to contentType
                // and to ActivityLogItem, or indices would point at the wrong rows.
                items(
                    count = shown.size,
                    contentType = ActivityContentTypeLambda(ActivityNoKey, shown),
                ) { i ->
                    ActivityLogItem(i, shown, state, { onAllow(it.name) }, { onBlock(it.name) })
                }
            }
        }
    }
}
