/*
 * Lays out the advanced settings as one LazyColumn of cards. These are a watch-only switch, the
 * list status with a refresh button, a link to the lookup log, per-category toggles and two server
 * fields, then read-only counter tables for the filter, the tunnel and DoH, all taken from
 * UiState. Every change leaves through a callback; the only state the screen keeps is the unsaved
 * text of each server field. The tunnel and DoH tables fall back to a muted line when their stats
 * are null, and the reset card is added only when a reset callback is passed.
 */
package nz.co.zaldator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import nz.co.zaldator.proxy.FilterMode

/**
 * Reached from Settings: watch-only, the lists and the lookup log, the lookup server (DoH) and the
 * service URL, and the counters. "Reset everything" shows only when [onResetEverything] is given.
 */
@Composable
fun AdvancedScreen(
    state: UiState,
    onSetFilterMode: (Boolean) -> Unit,
    onRefreshLists: () -> Unit,
    onOpenLookups: () -> Unit,
    onSetCategory: (String, Boolean) -> Unit,
    onSetDoh: (String) -> Unit,
    onSetServerUrl: (String) -> Unit,
    modifier: Modifier = Modifier,
    onResetEverything: (() -> Unit)? = null,
) {
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            // Checked exactly when the mode is OBSERVE; the switch's Boolean goes straight to
            // onSetFilterMode, so true asks for watch-only.
            SwitchLine(
                title = "Watch-only",
                detail = "Blocks nothing; the lookup log shows what would have been blocked.",
                checked = state.mode == FilterMode.OBSERVE,
                onChange = onSetFilterMode,
            )
        }
        item {
            CardColumn {
                Text("Block lists", style = MaterialTheme.typography.titleMedium)
                // blocklistEntries is an Int, widened to Long because formatCount takes a Long;
                // the same total also appears among the counters below.
                Muted("${formatCount(state.blocklistEntries.toLong())} sites listed · ${listsChecked(state.listsCheckedAgoMillis)}")
                Button(onClick = onRefreshLists, content = updateNowButton)
            }
        }
        item { OpenRow("Lookup log", "The names this phone looked up lately.", onOpenLookups) }

        item { Heading("Block lists") }
        // Called directly in the list scope rather than inside item, so each category adds its own
        // entries to this LazyColumn.
        categoryItems(state.categories, onSetCategory)

        item { Heading("Servers") }
        item {
            // The placeholder is only a hint shown while the field is empty; it is never saved.
            ServerField("DNS-over-HTTPS endpoint", "https://dns.example/dns-query",
                "Empty uses the phone's own DNS servers. A change applies next time filtering starts.",
                state.dohEndpoint, onSetDoh)
        }
        item {
            ServerField("Service URL", "https://service.example",
                "The service that holds the PIN and passes requests to your partners. Empty uses the default.",
                state.serverUrl, onSetServerUrl)
        }

        item { Heading("Filter") }
        item {
            // cacheHitRate is a fraction, scaled to a percentage with one decimal, so 0.873 shows
            // as "87.3%"; "%%" prints a literal percent sign.
            Counters(
                listOf(
                    "Lookups" to formatCount(state.queries),
                    "Blocked" to formatCount(state.blocked),
                    "Allowed by a rule" to formatCount(state.allowed),
                    "List entries" to formatCount(state.blocklistEntries.toLong()),
                    "List memory" to "${state.heapKilobytes} KB",
                    "Cache hit rate" to "%.1f%%".format(state.cacheHitRate * 100),
                    "Built-in allow rules" to "${state.builtinRuleCount}",
                )
            )
        }

        item { Heading("Tunnel") }
        item {
            // Copied to a local so the null check smart-casts p for the counter rows; a null value
            // means the tunnel is not running.
            val p = state.proxy
            if (p == null) Muted("Not running.")
            else Counters(
                listOf(
                    "Packets read" to formatCount(p.packetsRead),
                    "Blocked" to formatCount(p.blocked),
                    "Forwarded" to formatCount(p.forwarded),
                    "Rewritten (safe search)" to formatCount(p.rewritten),
                    "Rewrite failures" to formatCount(p.rewriteFailures),
                    "Upstream failures" to formatCount(p.upstreamFailures),
                    "Overloaded" to formatCount(p.overloaded),
                    "Oversized answers" to formatCount(p.oversizedResponses),
                    "Dropped" to formatCount(p.dropped),
                    "Dropped: not IP" to formatCount(p.droppedNotIp),
                    "Dropped: not UDP" to formatCount(p.droppedNotUdp),
                    "Dropped: wrong port" to formatCount(p.droppedWrongPort),
                    "Dropped: write failed" to formatCount(p.droppedWriteFailed),
                    "Dropped: lists not ready" to formatCount(p.droppedNotReady),
                )
            )
        }

        item { Heading("DNS over HTTPS") }
        item {
            // Same pattern as the tunnel card: null stats mean DoH is not in use, and circuitOpen
            // becomes the word "open" or "closed".
            val d = state.doh
            if (d == null) Muted("Not in use.")
            else Counters(
                listOf(
                    "Answered" to formatCount(d.served),
                    "Failed" to formatCount(d.failed),
                    "Fell back to plain DNS" to formatCount(d.fellBack),
                    "Circuit trips" to formatCount(d.circuitTrips),
                    "Circuit" to if (d.circuitOpen) "open" else "closed",
                )
            )
        }

        // Decided outside item, so without a reset callback the list has no entry at all for this
        // card.
        if (onResetEverything != null) {
            item {
                CardColumn {
                    Text("Reset everything", style = MaterialTheme.typography.titleMedium)
                    Muted("Switches everything off at once.")
                    // The error colours mark this as the one destructive action on the screen.
                    Button(
                        onClick = onResetEverything,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                            contentColor = MaterialTheme.colorScheme.onError,
                        ),
                        content = escapeButton,
                    )
                }
            }
        }
    }
}

/** Label and value pairs, one row each, in a card. */
@Composable
private fun Counters(rows: List<Pair<String, String>>) {
    // Each pair is destructured into label and value; weight(1f) lets the label take the spare
    // width, which pushes the value to the right edge.
    CardRows(rows) { (label, value) ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            Text(value, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** A server address with its Save button, enabled once the text differs from [saved]. The field
 *  starts from [saved], and again whenever that changes. */
@Composable
private fun ServerField(label: String, placeholder: String, note: String, saved: String?, onSave: (String) -> Unit) {
    // Keyed on saved, so when the stored value changes the field resets to it and drops any
    // unsaved edit; a null saved value starts the field empty.
    var value by rememberSaveable(saved) { mutableStateOf(saved.orEmpty()) }
    CardColumn {
        OutlinedTextField(
            value = value,
            onValueChange = { value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label) },
            placeholder = { Text(placeholder) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        Muted(note)
        // Compares trimmed text with saved.orEmpty(): with nothing saved, typing only spaces trims
        // to "" and the button stays disabled. onSave always receives the trimmed text, which can
        // be empty once a value was saved.
        Button(onClick = { onSave(value.trim()) }, enabled = value.trim() != saved.orEmpty(), content = saveButton)
    }
}
