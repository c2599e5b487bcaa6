package nz.co.zaldator.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import nz.co.zaldator.proxy.FilterMode

/**
 * The first tab: the beach with the flags at the height the protection has, the status, the one
 * switch that puts the flags up or takes them down, and the ways on to Sites and People. It draws
 * its own header, so the picture runs up behind the status bar.
 */
@Composable
fun HomeScreen(
    state: UiState,
    onToggle: () -> Unit,
    onLeaveObserve: () -> Unit,
    onOpenSites: () -> Unit,
    onWarnFilters: () -> Unit,
    onOpenPeople: () -> Unit,
    onEnableTamperGuard: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dark = isSystemInDarkTheme()
    // Up while blocking, half-mast while only watching, down while stopped: the same three states
    // as statusLabel.
    val flags = when {
        !state.running -> FlagHeight.DOWN
        state.mode == FilterMode.ENFORCE -> FlagHeight.UP
        else -> FlagHeight.HALF
    }
    val statusColour = when (flags) {
        FlagHeight.UP -> StatusEnforcing
        FlagHeight.HALF -> StatusObserving
        FlagHeight.DOWN -> StatusOff
    }
    // Heading colour on the backdrop, as on the Welcome screen.
    val headingColour = Color(if (dark) 0xFFF1ECE0 else 0xFF0A2A2E)
    val watching = state.running && state.mode != FilterMode.ENFORCE
    // The partners holding a PIN for this phone; without those, the names the service last sent.
    val patrolCount = if (state.partnerCount > 0) state.partnerCount else state.partnerNames.size

    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Box(Modifier.fillMaxWidth().height(300.dp)) {
            BeachBackdrop(flags, dark, Modifier.matchParentSize())
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(start = 64.dp, top = 24.dp, end = 64.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Two Flags",
                    style = MaterialTheme.typography.displaySmall,
                    color = headingColour,
                    textAlign = TextAlign.Center,
                )
            }
        }

        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CardColumn {
                Text(state.statusLabel, style = MaterialTheme.typography.headlineMedium, color = statusColour)
                Muted(state.statusDetail)
                if (state.running) {
                    OutlinedButton(onClick = onToggle, modifier = Modifier.fillMaxWidth(), content = takeDownButton)
                } else {
                    Button(onClick = onToggle, modifier = Modifier.fillMaxWidth(), content = putUpButton)
                }
                // Only while watching: back to blocking.
                if (watching) {
                    Button(onClick = onLeaveObserve, modifier = Modifier.fillMaxWidth()) {
                        Text("Leave watch-only")
                    }
                }
            }

            // With no entries loaded, nothing is blocked by list whatever the flags say.
            if (state.blocklistEntries == 0) {
                SandCard(onClick = onWarnFilters) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            "No block lists loaded",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.error,
                        )
                        Muted("Nothing is blocked by list until they are downloaded. Update them on the Sites tab.")
                        TextButton(onClick = onWarnFilters) { Text("Go to Sites") }
                    }
                }
            }

            // The tamper guard: as a device admin the app can't simply be uninstalled.
            if (!state.adminActive) {
                CardColumn {
                    Text("Tamper guard is off", style = MaterialTheme.typography.titleMedium)
                    Muted("Turn it on so Two Flags can't be uninstalled without first being switched off in Settings.")
                    Button(onClick = onEnableTamperGuard, content = turnOnButton)
                }
            }

            NavCard(
                icon = Icons.Outlined.Language,
                title = "Sites",
                text = "Allow a site you need, or block one that got through.",
                onClick = onOpenSites,
            )
            NavCard(
                icon = Icons.Outlined.Group,
                title = "People",
                text = if (patrolCount > 0) patrolLine(patrolCount, state.partnerNames)
                else "Add a partner to hold the PIN and answer your requests.",
                onClick = onOpenPeople,
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}
