/*
 * Draws the first-run screens. Onboarding moves a saved step counter from 0 to 5 through five
 * explanatory Step panels and a closing ManualSteps checklist. The caller owns the permission, VPN
 * and download state, passes it in as flags, and receives the user's taps through callbacks, so
 * each panel only changes when the caller reports new flags. Step draws an icon or the logo, text,
 * an optional action button and a footnote; ManualSteps stacks collapsible ManualStep cards.
 * Welcome is a separate screen where the user picks a role, and PARTNER_LIMITS holds four fixed
 * sentences.
 */
package nz.co.zaldator.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.BatteryAlert
import androidx.compose.material.icons.outlined.Downloading
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import nz.co.zaldator.R

// Six steps: welcome, notifications, VPN, block lists, confirmation, and the
// settings only the user can change.
@Composable
fun Onboarding(
    onRequestNotifications: () -> Unit,
    onRequestVpn: () -> Unit,
    onDownloadLists: () -> Unit,
    onOpenVpnSettings: () -> Unit,
    notificationsGranted: Boolean,
    vpnReady: Boolean,
    vpnRefused: Boolean,
    listsReady: Boolean,
    downloading: Boolean,
    downloadStatus: String?,
    onFinish: () -> Unit,
) {
    // Kept with rememberSaveable, so the step survives the activity being recreated.
    var step by rememberSaveable { mutableIntStateOf(0) }
    // Index of the final step, which must match the highest branch of the when below. On this step
    // the Next button becomes Finish and calls onFinish, so adding a step means changing both this
    // value and the when.
    val last = 5

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(24.dp),
    ) {
        // The step index is zero-based, so one is added to both sides. Step 0 gives 1/6, about
        // 0.17, and step 5 gives 6/6, a full bar. The toFloat makes the division fractional; with
        // Int division the bar would stay empty until the final step.
        LinearProgressIndicator(
            progress = { (step + 1) / (last + 1).toFloat() },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(32.dp))

        // The weight gives this column all the height the progress bar and button row leave, which
        // keeps the buttons pinned at the bottom. Long step text scrolls inside it.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // The when has no else branch, so a step outside 0..last would draw nothing. The
            // buttons keep the index in range: Back only appears above 0, and Next on the last
            // step finishes instead of incrementing.
            when (step) {
                0 -> Step(
                    icon = null,
                    title = "Two Flags",
                    body = "Two Flags keeps adult content off this phone, in every app and browser.\n\nIt works on the phone itself. It checks the name of each site before it opens, and never reads the pages you visit or the messages you send.",
                )
                // The `to` builds the label and callback Pair for the whole else branch. Once the
                // caller reports the permission as granted, the action becomes null, the button is
                // hidden, and Step shows a check icon.
                1 -> Step(
                    icon = Icons.Outlined.Notifications,
                    title = "Notifications",
                    body = "If Two Flags blocks something you need, a notification tells you which site it was, so you can ask for it.\n\nWithout them you'd be left guessing what was blocked.",
                    action = if (notificationsGranted) null else "Allow notifications" to onRequestNotifications,
                    done = notificationsGranted,
                    footnote = if (notificationsGranted) "Notifications are on" else null,
                )
                2 -> Step(
                    icon = Icons.Outlined.Lock,
                    title = "Let Two Flags filter",
                    body = "Android only lets an app filter sites by setting itself up as a VPN. This one stays on your phone: your internet doesn't go through anyone else's server.\n\nAndroid will ask you to confirm, and shows a key at the top of the screen while it's on.",
                    action = when {
                        // vpnReady is checked first, so success wins even if the refused flag is
                        // still set from an earlier attempt. The footnote when below uses the same
                        // order.
                        vpnReady -> null
                        // The system dialog did not appear, so send the user
                        // to VPN settings instead.
                        vpnRefused -> "Open VPN settings" to onOpenVpnSettings
                        else -> "Allow" to onRequestVpn
                    },
                    done = vpnReady,
                    footnote = when {
                        vpnReady -> "Done"
                        vpnRefused -> "Android didn't ask. That happens when another app is set as the always-on VPN. In VPN settings, tap the cog beside that app, turn Always-on VPN off, then come back and try again."
                        else -> null
                    },
                )
                // The button is hidden only when the lists are ready and no download is running.
                // For example, listsReady=true with downloading=true still shows the button,
                // labelled "Downloading…" and wired to onDownloadLists, and done stays false. The
                // footnote shows downloadStatus as given, and null shows none.
                3 -> Step(
                    icon = Icons.Outlined.Downloading,
                    title = "Get the block lists",
                    body = "Lists of adult sites, and of the tricks apps use to get round a filter.\n\nAfter this they update themselves once a day.",
                    action = if (listsReady && !downloading) null
                        else (if (downloading) "Downloading…" else "Download lists") to onDownloadLists,
                    done = listsReady && !downloading,
                    footnote = downloadStatus,
                )
                4 -> Step(
                    icon = Icons.Outlined.Flag,
                    title = "The flags go up",
                    body = "Adult content is blocked from now on. Everyday sites and work tools aren't touched.\n\nIf something you need gets blocked, ask for it from the notification or the Sites tab. Once you have a partner, taking the flags down needs a partner's PIN.",
                )
                // The last step has no action or done state. It shows settings the user has to
                // change by hand.
                5 -> ManualSteps()
            }
        }

        Spacer(Modifier.height(16.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // On step 0 there is nothing to go back to, so Back is replaced by a 1dp spacer.
            if (step > 0) {
                TextButton(onClick = { step-- }) { Text("Back") }
            } else {
                // Keeps the Next button on the right.
                Spacer(Modifier.width(1.dp))
            }
            // Only step 2 can block the user. At step 2 with vpnReady=false the button is
            // disabled, while at step 3 with no lists it stays enabled.
            Button(
                onClick = { if (step == last) onFinish() else step++ },
                // Advancing past a step the user has not done is allowed,
                // except for the VPN step.
                enabled = step != 2 || vpnReady,
            ) { Text(if (step == last) "Finish" else "Next") }
        }
    }
}

/**
 * Lays out one onboarding panel from plain values and holds no state. A null icon shows the logo,
 * which the welcome step uses. Setting done replaces the icon with a filled check. A null action
 * or footnote leaves out that part along with its spacing.
 */
@Composable
private fun Step(
    icon: ImageVector?,
    title: String,
    body: String,
    action: Pair<String, () -> Unit>? = null,
    done: Boolean = false,
    footnote: String? = null,
) {
    Column {
        if (icon == null) {
            LogoTile(96.dp)
        } else {
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The check replaces the step's own icon, so a finished step looks the same
                // whatever it was about.
                Icon(
                    imageVector = if (done) Icons.Filled.CheckCircle else icon,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
        }
        Spacer(Modifier.height(24.dp))
        Text(title, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))
        Text(
            body,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The let destructures the Pair into a label and a callback. AnimatedVisibility animates
        // the button in and out as the caller's flags add or remove the action.
        AnimatedVisibility(visible = action != null) {
            action?.let { (label, onAction) ->
                Column {
                    Spacer(Modifier.height(24.dp))
                    Button(onClick = onAction, modifier = Modifier.fillMaxWidth()) { Text(label) }
                }
            }
        }

        // With no footnote the spacer is skipped too, so nothing is left below the body text.
        footnote?.let {
            Spacer(Modifier.height(12.dp))
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * Content of the final onboarding step: a header and four ManualStep cards, in a fixed order. Each
 * card keeps its own open state.
 */
@Composable
private fun ManualSteps() {
    Column {
        Box(
            modifier = Modifier
                .size(72.dp)
                .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.BatteryAlert, null,
                modifier = Modifier.size(36.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        Spacer(Modifier.height(24.dp))
        Text("Four things only you can do", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "Android only lets you change these yourself. Tap each one to see how.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(20.dp))

        ManualStep(
            title = "Stop Android putting Two Flags to sleep",
            path = "Settings → Battery → Background usage limits → Never sleeping apps → add Two Flags.",
            why = "If Android puts it to sleep, blocking stops and nothing tells you.",
        )
        ManualStep(
            title = "Turn on Always-on VPN",
            path = "Settings → Connections → More connection settings → VPN → tap ⚙ next to Two Flags → turn Always-on VPN on. Leave \"Block connections without VPN\" off.",
            why = "This starts Two Flags again after the phone restarts. The second switch would cut off the internet, so leave it off.",
        )
        ManualStep(
            title = "Turn off Auto Blocker",
            path = "Settings → Security and privacy → Auto Blocker.",
            why = "Only matters if you install Two Flags again later: Samsung blocks the install while it is on.",
        )
        ManualStep(
            title = "Leave Advanced Protection off",
            path = "Settings → Security and privacy → Advanced Protection.",
            why = "A future Android update takes away permissions Two Flags needs when this is on.",
        )
    }
}

/**
 * A card that shows its title and opens to reveal a settings path and a reason. The open state
 * uses remember, not rememberSaveable, so every card closes again when ManualSteps leaves
 * composition, for example when the user goes Back from the last step and returns, or when the
 * activity is recreated.
 */
@Composable
private fun ManualStep(title: String, path: String, why: String) {
    var open by remember { mutableStateOf(false) }
    SandCard(modifier = Modifier.padding(bottom = 12.dp)) {
        // The click label is recomputed on each recomposition so accessibility services announce
        // what the next tap will do.
        val label = if (open) "Hide steps" else "Show steps"
        // Modifier order matters here. Clickable comes before padding, so the padded edge of the
        // card also responds to taps. animateContentSize comes last, so opening and closing
        // animates the card's height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // The whole card toggles the steps.
                .clickable(onClickLabel = label) { open = !open }
                .padding(16.dp)
                .animateContentSize(),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                Icon(
                    if (open) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Closed cards show only the title row; the path and reason are not composed at all.
            if (open) {
                Spacer(Modifier.height(8.dp))
                Text(path, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(6.dp))
                Text(
                    why,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

// The app logo at the given size.
@Composable
fun LogoTile(size: Dp, modifier: Modifier = Modifier) {
    // The text description lets screen readers announce the logo. The caller's modifier is applied
    // before the size, so the size set here takes effect after it.
    Image(
        painter = painterResource(R.drawable.two_flags_logo),
        contentDescription = "Two Flags",
        modifier = modifier.size(size),
    )
}

/**
 * Full-screen role choice. It has no state of its own and hands the user's choice to onProtect or
 * onPartner. It picks its heading colour from the system dark-theme setting, independently of the
 * backdrop call.
 */
@Composable
fun Welcome(onProtect: () -> Unit, onPartner: () -> Unit) {
    val dark = isSystemInDarkTheme()
    // Heading colour on the backdrop: light on the dark theme, dark on the light one.
    val headingColour = Color(if (dark) 0xFFF1ECE0 else 0xFF0A2A2E)
    // The Surface paints the theme background behind the whole scrolling column, including below
    // the backdrop.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The Box takes its height from the heading column, which has 104dp of top padding and
        // 220dp of bottom padding plus the status bar, but never less than 420dp. matchParentSize
        // sizes the backdrop to the Box after it is measured, so the backdrop never makes the Box
        // taller.
        Box(Modifier.fillMaxWidth().heightIn(min = 420.dp)) {
            BeachBackdrop(FlagHeight.UP, dark, Modifier.matchParentSize())
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(start = 64.dp, top = 104.dp, end = 64.dp, bottom = 220.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Two Flags",
                    style = MaterialTheme.typography.displaySmall,
                    color = headingColour,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(4.dp))
                // The subtitle reuses the heading colour at 85% alpha, so it sits slightly lighter
                // than the title in both themes.
                Text(
                    "Who is this phone for?",
                    style = MaterialTheme.typography.bodyLarge,
                    color = headingColour.copy(alpha = 0.85f),
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Pulled up over the backdrop's lower edge.
        Column(
            Modifier
                .offset(y = (-48).dp)
                .padding(horizontal = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The two cards only call their callbacks; what each choice leads to is decided by the
            // caller.
            NavCard(
                icon = Icons.Outlined.Flag,
                title = "Protect this phone",
                text = "Blocks adult content here. Your partners hold the unlock PIN.",
                onClick = onProtect,
            )
            NavCard(
                icon = Icons.Outlined.People,
                title = "I'm someone's partner",
                text = "Nothing is blocked here. You answer the sites they ask for, hold their unlock PIN, and hear if their flags come down.",
                onClick = onPartner,
            )
        }
    }
    }
}

/**
 * Four plain-text limits, kept in the order shown, each one a complete sentence ready for display.
 */
val PARTNER_LIMITS = listOf(
    "Pictures on big sites that can't be blocked whole, like Reddit or X. Two Flags blocks whole sites, not single pages.",
    "A browser set up by hand to look sites up its own way. The common ones are blocked, but not every one.",
    "Other phones, tablets and computers. Two Flags only covers the phone it's on.",
    "Someone set on removing it. It makes removal deliberate, and you are told, but it can't make it impossible.",
)
