/*
 * Builds the Settings tab as one scrolling lazy column from a UiState snapshot. Every change goes
 * back out through the callback parameters; nothing here changes that state itself. The status
 * card switches protection, categoryItems supplies the block-list switches, and each later section
 * reads one field of the state. The only local state is the phone name being edited, which stays
 * here until Save sends it on. categoryItems and SwitchLine are internal so the Advanced screen
 * can reuse them, while the YouTube text helpers are private.
 */
package nz.co.zaldator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import nz.co.zaldator.filter.BlockCategory

/**
 * The Settings tab: which block lists are on, safe search, YouTube, this phone's name, the tamper
 * guard, protection on or off, and the way to Advanced.
 */
@Composable
fun SettingsScreen(
    state: UiState,
    onSetCategory: (String, Boolean) -> Unit,
    onToggleSafeSearch: (Boolean) -> Unit,
    onSetYouTube: (YouTubeLevel) -> Unit,
    onSetDeviceName: (String) -> Unit,
    onOpenAdmin: () -> Unit,
    onToggleVpn: () -> Unit,
    onAdvanced: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts from the stored name, and again whenever that changes.
    var name by rememberSaveable(state.deviceName) { mutableStateOf(state.deviceName) }
    // Read once, so each row's selected check and its click guard compare against the same level
    // in this composition.
    val youTube = state.youTubeLevel

    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Both buttons call the same onToggleVpn. Whether it starts or stops protection is up to
        // the caller; state.running only picks the outlined or filled style and its content.
        item {
            CardColumn {
                Text(state.statusLabel, style = MaterialTheme.typography.titleMedium)
                Muted(state.statusDetail)
                if (state.running) OutlinedButton(onClick = onToggleVpn, content = takeDownButton)
                else Button(onClick = onToggleVpn, content = putUpButton)
            }
        }

        item { Heading("Block lists") }
        // Adds its items straight into this list, one per category, rather than nesting a list
        // inside one item.
        categoryItems(state.categories, onSetCategory)

        item { Heading("Search") }
        item {
            SwitchLine(
                title = "Safe search",
                detail = "Search engines show only their safe results.",
                checked = state.safeSearchEnabled,
                onChange = onToggleSafeSearch,
            )
        }

        item { Heading("YouTube") }
        // One row per YouTubeLevel in declaration order. The whole row is the selectable target
        // with the radio role. Tapping the level already chosen does nothing, so onSetYouTube
        // fires only on a real change.
        items(YouTubeLevel.entries) { level ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = level == youTube,
                        onClick = { if (level != youTube) onSetYouTube(level) },
                        role = Role.RadioButton,
                    )
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null onClick leaves the tap to the row's selectable modifier, so a tap
                // anywhere on the row counts once and accessibility sees a single node.
                RadioButton(selected = level == youTube, onClick = null)
                Column(Modifier.padding(start = 12.dp)) {
                    Text(youTubeTitle(level), style = MaterialTheme.typography.bodyLarge)
                    Muted(youTubeDetail(level))
                }
            }
        }

        item { Heading("This phone") }
        item {
            CardColumn {
                // Typing changes only the local name; the caller hears nothing until Save.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Phone name") },
                    singleLine = true,
                )
                Muted("Your partners see this name.")
                // Enabled only while the typed name differs from the stored one. With "Pixel"
                // stored and "Pixel" typed, Save stays off. Once the stored name changes, the key
                // on rememberSaveable resets name to it, and the button turns off again.
                Button(onClick = { onSetDeviceName(name) }, enabled = name != state.deviceName, content = saveButton)
            }
        }
        item {
            CardColumn {
                Text("Tamper guard", style = MaterialTheme.typography.titleMedium)
                // With the guard on, no button is offered, because switching it off happens in
                // Android's device admin settings. Only the off case leads to onOpenAdmin.
                if (state.adminActive) {
                    Muted("On. Two Flags can't be uninstalled until it is switched off in Android's device admin settings.")
                } else {
                    Muted("Off. Turn it on so Two Flags can't simply be uninstalled.")
                    Button(onClick = onOpenAdmin, content = turnOnButton)
                }
            }
        }

        item { OpenRow("Advanced", "Watch-only, the lookup log, the lookup server and the counters.", onAdvanced) }
    }
}

/**
 * One switch per block list, in catalogue order, with its title and how many sites it holds.
 * Shared with the Advanced screen.
 */
internal fun LazyListScope.categoryItems(
    categories: List<BlockCategory>,
    onSetCategory: (String, Boolean) -> Unit,
) {
    // An empty catalogue gets one placeholder item. The early return keeps the switches below from
    // being added.
    if (categories.isEmpty()) {
        item { Muted("No lists loaded yet.") }
        return
    }
    // A new sorted list is built each time the list content is built. sortedBy is stable, so names
    // that get the same listOrder keep their incoming order. A switch change passes the category's
    // name and the new checked value.
    items(categories.sortedBy { listOrder(it.name) }) { category ->
        SwitchLine(
            title = categoryTitle(category.name),
            detail = "${formatCount(category.size.toLong())} sites",
            checked = category.enabled,
            onChange = { onSetCategory(category.name, it) },
        )
    }
}

/** A title and detail with a switch at the end; the whole line toggles it. */
@Composable
internal fun SwitchLine(title: String, detail: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Each line carries its own divider below it, so the dividers follow the items in any list
    // this is placed in.
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(value = checked, onValueChange = onChange, role = Role.Switch)
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text all the leftover width, which keeps the switch at the end
            // even when the text is long.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge)
                Muted(detail)
            }
            Box(Modifier.padding(start = 12.dp)) { Switch(checked = checked, onCheckedChange = null) }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
    }
}

/**
 * The when covers every YouTubeLevel with no else branch, so a new level will not compile until it
 * has a title here and a detail below.
 */
private fun youTubeTitle(level: YouTubeLevel): String = when (level) {
    YouTubeLevel.STRICT -> "Strict"
    YouTubeLevel.STANDARD -> "Standard"
    YouTubeLevel.OFF -> "Off"
}

private fun youTubeDetail(level: YouTubeLevel): String = when (level) {
    YouTubeLevel.STRICT -> "Restricted Mode at its strictest."
    YouTubeLevel.STANDARD -> "Restricted Mode: mature videos and comments hidden."
    YouTubeLevel.OFF -> "No Restricted Mode."
}
