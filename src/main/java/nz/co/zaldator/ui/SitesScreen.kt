/*
 * Builds the Sites tab as one lazy column from a UiState snapshot, with three pieces of local,
 * saveable state: the site to allow, whether its subdomains count, and the site to block. Each
 * action goes out through a callback with the text as typed. The only check here is that the field
 * is not blank. state.paired decides which allow buttons appear. Whether any list entries are
 * loaded decides if the block-lists card comes first or last, and listsItem builds that card in
 * either place.
 */
package nz.co.zaldator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import nz.co.zaldator.filter.AllowSource
import nz.co.zaldator.proxy.Outcome

/**
 * The Sites tab: let a site through (typed in, or picked from what was blocked lately), the
 * phone's own allow rules, the requests still waiting on the partners, blocking a site, and the
 * block lists.
 *
 * [onAllow] asks the partners when the phone is paired (and allows at once where no PIN stands in
 * the way); [onAllowArbitrary] lets a partner who is here type the PIN.
 */
@Composable
fun SitesScreen(
    state: UiState,
    onAllow: (String, Boolean) -> Unit,
    onAllowArbitrary: (String, Boolean) -> Unit,
    onAllowBlocked: (String) -> Unit,
    onRemoveAllow: (String) -> Unit,
    onBlock: (String) -> Unit,
    onCheckNow: () -> Unit,
    onRefreshLists: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the typed text across configuration changes. Nothing here clears the
    // fields after a button is pressed, so that is left to the state the screen is rebuilt from.
    var site by rememberSaveable { mutableStateOf("") }
    var subdomains by rememberSaveable { mutableStateOf(false) }
    var blockInput by rememberSaveable { mutableStateOf("") }
    // The block log: each name blocked lately, once, newest first.
    val blockedNames = state.recent
        .filter { it.outcome == Outcome.BLOCKED }
        .distinctBy { it.name }

    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With no lists loaded (Home sends people here for that), the lists come first.
        if (state.blocklistEntries == 0) listsItem(state, onRefreshLists)

        item {
            CardColumn {
                Text("Allow a site", style = MaterialTheme.typography.titleMedium)
                // The hint follows the same state.paired test as the buttons below, so the text
                // always matches the buttons shown.
                Muted(
                    if (state.paired) "Ask your partners, or let a partner who is with you type the PIN."
                    else "It goes through on this phone."
                )
                OutlinedTextField(
                    value = site,
                    onValueChange = { site = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = siteLabel,
                    placeholder = domainText,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = subdomains, onCheckedChange = { subdomains = it })
                    Text("Include its subdomains", style = MaterialTheme.typography.bodyMedium)
                }
                // Whitespace alone counts as blank, so "   " keeps every allow button disabled.
                // All allow buttons share this one check.
                val ready = site.isNotBlank()
                // When paired, onAllow asks the partners and onAllowArbitrary is for a partner who
                // is present. When unpaired, only onAllowArbitrary is offered, labelled as a plain
                // allow. Each gets the site and subdomain choice exactly as entered.
                if (state.paired) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { onAllow(site, subdomains) }, enabled = ready, content = askPartnersButton)
                        OutlinedButton(
                            onClick = { onAllowArbitrary(site, subdomains) },
                            enabled = ready,
                            content = partnerHereButton,
                        )
                    }
                } else {
                    Button(onClick = { onAllowArbitrary(site, subdomains) }, enabled = ready, content = allowButton)
                }
            }
        }

        // The heading, its check-now button and the rows exist only while a request is pending, so
        // an empty queue leaves no trace.
        if (state.pendingRequests.isNotEmpty()) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { Heading("Waiting on your partners") }
                    TextButton(onClick = onCheckNow, content = checkNowTextButton)
                }
            }
            // Each pending request is a bare name, shown with SiteRow's empty detail and no
            // action.
            items(state.pendingRequests) { name -> SiteRow(name) }
        }

        item { Heading("Blocked lately") }
        if (blockedNames.isEmpty()) {
            item { Muted("Nothing blocked lately.") }
        } else {
            // The detail joins the category title, when the entry has one, and the age with " · ".
            // With a null detail, only the age shows. The age uses the clock at composition time,
            // so it advances only when this list is rebuilt.
            items(blockedNames) { entry ->
                SiteRow(
                    name = entry.name,
                    detail = listOfNotNull(
                        entry.detail?.let { categoryTitle(it) },
                        formatAge(System.currentTimeMillis() - entry.timestampMillis),
                    ).joinToString(" · "),
                ) {
                    // Passes only the name; this quick allow offers no subdomain choice.
                    TextButton(onClick = { onAllowBlocked(entry.name) }, content = allowButton)
                }
            }
        }

        item { Heading("Allowed on this phone") }
        if (state.userRules.isEmpty()) {
            item { Muted("No sites allowed yet.") }
        } else {
            // The detail lists whichever of the two notes apply. A synced rule with subdomains
            // reads "and its subdomains · from your partners", and a plain local rule gets "".
            items(state.userRules) { rule ->
                SiteRow(
                    name = rule.pattern,
                    detail = listOfNotNull(
                        if (rule.includeSubdomains) "and its subdomains" else null,
                        if (rule.source == AllowSource.SYNCED) "from your partners" else null,
                    ).joinToString(" · "),
                ) {
                    // Removes by pattern, so the caller must find the rule by pattern alone.
                    TextButton(onClick = { onRemoveAllow(rule.pattern) }) { Text("Remove") }
                }
            }
        }

        item {
            CardColumn {
                Text("Block a site", style = MaterialTheme.typography.titleMedium)
                Muted("It is blocked on this phone straight away.")
                OutlinedTextField(
                    value = blockInput,
                    onValueChange = { blockInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = siteLabelSecond,
                    placeholder = domainTextSecond,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                // Sends the text as typed, with no subdomain option; the same blank check as the
                // allow field applies.
                Button(onClick = { onBlock(blockInput) }, enabled = blockInput.isNotBlank(), content = blockItButton)
            }
        }

        // This test is the exact opposite of the one before the allow card, so the lists card
        // appears exactly once: first when empty, last otherwise.
        if (state.blocklistEntries != 0) listsItem(state, onRefreshLists)
    }
}

/** The block lists: how many sites they hold, when they were last checked, and a refresh. */
private fun LazyListScope.listsItem(state: UiState, onRefreshLists: () -> Unit) {
    item {
        CardColumn {
            Text("Block lists", style = MaterialTheme.typography.titleMedium)
            // With 0 entries this reads "No lists loaded · not checked yet" (when never checked);
            // otherwise it gives the formatted count followed by " sites listed". The check part
            // comes from listsChecked in both cases.
            Muted(
                (if (state.blocklistEntries == 0) "No lists loaded"
                 else "${formatCount(state.blocklistEntries.toLong())} sites listed") +
                    " · " + listsChecked(state.listsCheckedAgoMillis)
            )
            // Refresh is offered whether or not any lists are loaded yet.
            Button(onClick = onRefreshLists, content = updateNowButton)
        }
    }
}

/** "checked 3h ago", or that they never have been. */
internal fun listsChecked(agoMillis: Long?): String =
    if (agoMillis == null) "not checked yet" else "checked ${formatAge(agoMillis)}"

/** A site name with an optional detail line, the [action] at its end, and a divider below. */
@Composable
private fun SiteRow(name: String, detail: String = "", action: @Composable () -> Unit = {}) {
    // The Column stacks the row and its divider, so each site row brings its own divider, as
    // SwitchLine does.
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the name take the leftover width, keeping the action at the row's
            // end.
            Box(Modifier.weight(1f)) { Line(name, detail, flag = true) }
            action()
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
    }
}
