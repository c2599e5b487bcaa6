/*
 * Drives the account screen from a few remembered state values. While signedIn is false, only the
 * sign-in form is composed. Once signed in, a LaunchedEffect keyed on the refresh counter loads an
 * overview, and the list is built from that one snapshot. Every service call goes through the
 * local call helper, which hands busy, error and sign-out updates to callService, and several
 * successful calls bump refresh so the overview reloads. A non-null invite or removing replaces
 * the whole list with a sub-page. attemptFailure turns a thrown exception into a return value,
 * which share uses.
 */
package nz.co.zaldator.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nz.co.zaldator.MainActivity
import nz.co.zaldator.account.AccountClient
import nz.co.zaldator.account.AccountStore
import nz.co.zaldator.account.PhoneEnrolment
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.askLabel
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.cancelLabel
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.cancelLabel2
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.connectThisPhoneLabel
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.eventLine
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.everyDayCountsText
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.invitePartnerLabel
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.invitesNotUsedHeading
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.moveThisPhoneLabel
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.noPartnersYetText
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.notRespondingLabel
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.onlyPartnerText
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.partnersHeading
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.recentHeading
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.refreshLabel
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.requestLine
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.sendItAgainLabel
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.shareLabel
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.signOutLabel
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.sitesAskedHeading
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.thanksLabel
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.tryAgainLabel
import nz.co.zaldator.ui.ComposableSingletonsPartnersScreenKt.whyOptionalLabel

/** Runs [work] and returns what it threw, or null when it finished normally. */
internal fun attemptFailure(work: () -> Unit): Throwable? = runCatching(work).exceptionOrNull()

/** Streak lengths worth a word of thanks, shortest first. [AccountStore.milestoneSeen] holds
 *  the highest one already thanked for. */
private val MILESTONES = listOf(7, 30, 100, 365)

/**
 * The protected phone's People tab: the account, connecting this phone to it, partners and
 * invites, the streak, the sites asked for and what happened lately. The invite and the
 * ask-to-remove pages are sub-pages: they report their title and back action through
 * [onPageTitle] and clear it when they close.
 */
@Composable
fun PartnersScreen(
    activity: MainActivity,
    state: UiState,
    onUnlock: (String, () -> Unit) -> Unit,
    toast: (String) -> Unit,
    modifier: Modifier = Modifier,
    onPageTitle: (String?, (() -> Unit)?) -> Unit,
) {
    // Both are remembered with no key, so they are built once when this screen enters composition
    // and reused on every recomposition; client is given this same store.
    val store = remember { AccountStore(activity) }
    val client = remember { AccountClient(store) }
    val scope = rememberCoroutineScope()

    // Read from the store only at first composition; after that, sign-in, sign-out and onSignedOut
    // change it here.
    var signedIn by remember { mutableStateOf(store.signedIn) }
    var overview by remember { mutableStateOf<AccountClient.Overview?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A counter, not a flag: each increment gives the LaunchedEffect a new key, which restarts the
    // overview load.
    var refresh by remember { mutableIntStateOf(0) }
    // A fresh invite being shown, and a partner being asked about: each opens a sub-page.
    var invite by remember { mutableStateOf<AccountClient.Invite?>(null) }
    var removing by remember { mutableStateOf<AccountClient.Partner?>(null) }
    // Copied into state so that thanking for a milestone hides its card at once; the store value
    // is read only at first composition.
    var milestoneSeen by remember { mutableIntStateOf(store.milestoneSeen) }

    // A SignedOut from any call lands here and returns to the sign-in form.
    val onSignedOut = remember {
        { signedIn = false; overview = null; invite = null; removing = null; error = "Sign in again." }
    }

    // Runs a service call with this screen's busy, error and signed-out handling.
    fun call(action: () -> Unit, onDone: () -> Unit = {}) =
        scope.callService({ busy = it }, { error = it }, onSignedOut, action, onDone)

    // Hands the text to whichever app the user picks.
    fun share(text: String) {
        // If startActivity throws, attemptFailure returns the exception, so the toast is shown
        // instead of the failure leaving the click handler.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        attemptFailure { activity.startActivity(Intent.createChooser(send, "Share the invite")) }
            ?.let { toast("Nothing on this phone can share that.") }
    }

    if (!signedIn) {
        // Setting signedIn recomposes past this branch, and the LaunchedEffect below then runs for
        // the first time and loads the overview.
        val onDoneSignIn = {
            error = null
            signedIn = true
        }
        // For a reset, result is written by the action and read by onDone, so the toast depends on
        // callService running onDone only after the action has returned.
        SignInForm(
            busy = busy,
            error = error,
            onSignIn = { email, password -> call({ client.signIn(email, password) }, onDoneSignIn) },
            onSignUp = { name, email, password -> call({ client.signUp(name, email, password) }, onDoneSignIn) },
            onForgot = { email ->
                var result = ""
                call({ result = client.requestReset(email) }) { toast(result) }
            },
            modifier = modifier,
        )
        // While signed out, nothing below is composed: no effect, no sub-page and no list.
        return
    }

    // Keyed on refresh, so each refresh++ loads everything again. The result goes through a
    // local so that overview and error are set together.
    LaunchedEffect(refresh) {
        // On a later refresh the old overview stays on screen until onDone replaces it.
        var loaded: AccountClient.Overview? = null
        call({ loaded = client.overview() }) {
            overview = loaded
            error = null
        }
    }

    // While an invite is held, this page replaces the whole list; close also bumps refresh, so the
    // list is reloaded when it comes back.
    invite?.let { made ->
        val close: () -> Unit = { invite = null; refresh++ }
        BackHandler(onBack = close)
        // Keyed on the code, so a different invite first disposes the old effect, which clears the
        // title, and then sets the title again; leaving this branch also disposes it.
        DisposableEffect(made.code) {
            onPageTitle("Invite a partner", close)
            SubPageDisposable { _, _ -> onPageTitle(null, null) }
        }
        // With code ABC and link L this reads "...invite code ABC or open L."; with a null or
        // blank link it ends "...invite code ABC.".
        val text = "Will you be my partner on Two Flags? Use the invite code ${made.code}" +
            (made.link?.takeIf { it.isNotBlank() }?.let { " or open $it" } ?: "") + "."
        LazyColumn(
            modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Muted("Send this to someone you trust. They enter the code in Two Flags on their own phone and choose the PIN for this one.")
            }
            item {
                CardColumn {
                    Text(made.code, style = MaterialTheme.typography.headlineMedium)
                    // This uses the same blank test as the message, so the card and the shared
                    // text agree on whether there is a link.
                    made.link?.takeIf { it.isNotBlank() }?.let { Text(it, style = DomainStyle) }
                    Muted("Works until ${date(made.expiresAt)}")
                }
            }
            item { Button(onClick = { share(text) }, Modifier.fillMaxWidth()) { shareLabel() } }
        }
        return
    }

    // Same sub-page pattern as the invite, keyed on the partner's id; reason is remembered per id,
    // so opening the page for another partner starts with an empty field.
    removing?.let { partner ->
        var reason by remember(partner.id) { mutableStateOf("") }
        // Closing here only clears removing; only a successful ask below also bumps refresh.
        val close: () -> Unit = { removing = null }
        BackHandler(onBack = close)
        DisposableEffect(partner.id) {
            onPageTitle("Ask to remove ${partner.name}", close)
            SubPageDisposable { _, _ -> onPageTitle(null, null) }
        }
        LazyColumn(
            modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Muted("If ${partner.name} has stopped responding, the admin can remove them as your partner.")
            }
            item {
                OutlinedTextField(
                    reason, { reason = it },
                    label = whyOptionalLabel,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Errors from askToRemove show inside this page; the button that opens the page clears
            // error first, so no older error is carried in.
            error?.let { e -> item { ErrorCard(e) } }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The trimmed reason may be empty. On success the page closes and refresh
                    // reloads the list. The button is disabled while busy, so a second tap can't
                    // send another request while one is in flight.
                    Button(
                        onClick = {
                            call({ client.askToRemove(partner.id, reason.trim()) }) {
                                toast("Asked. The admin will look into it.")
                                close()
                                refresh++
                            }
                        },
                        enabled = !busy,
                    ) { askLabel() }
                    TextButton(onClick = close) { cancelLabel() }
                }
            }
        }
        return
    }

    // Copied into a local because overview is a delegated var and can't be smart-cast; the whole
    // list is built from this one snapshot.
    val o = overview
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The error card leads the list whether or not an overview is loaded, so a failed refresh
        // shows above the data already on screen.
        error?.let { e -> item { ErrorCard(e) } }

        // Nothing loaded yet: a spinner while loading, else a way to try again.
        if (o == null) {
            // With no overview, the list holds only the error, if there is one, and this item: a
            // spinner while busy, otherwise a button that bumps refresh to retry.
            item {
                if (busy) Centered { CircularProgressIndicator() }
                else TextButton(onClick = { refresh++ }) { tryAgainLabel() }
            }
            // Ends the LazyColumn builder early, since everything below needs o.
            return@LazyColumn
        }
        val me = o.me

        // Resending doesn't bump refresh, so this card stays until a later load reports the email
        // as verified.
        if (!me.emailVerified) {
            item {
                NeedCard(
                    Need("Confirm your email", "Open the link we sent to ${me.email}.", "Send it again") {
                        call({ client.resendConfirmation() }) { toast("Sent. Check your email.") }
                    },
                    busy, sendItAgainLabel,
                )
            }
        }

        // Moving a phone away from the account that looks after it now loosens its protection,
        // so that one waits for the PIN.
        if (!PhoneEnrolment.isEnrolledTo(me)) {
            // For an unconnected phone, connect runs straight from the button. For a phone on
            // another account it is only handed to onUnlock, so the move runs only if onUnlock
            // calls it back.
            val connect = {
                call({ PhoneEnrolment.enrol(activity, client, me) }) {
                    toast("${state.deviceName} is connected")
                    // Reloading gives a new me, so which card shows, if any, is decided again.
                    refresh++
                }
            }
            item {
                if (PhoneEnrolment.belongsToSomeoneElse(me)) NeedCard(
                    Need(
                        "This phone is connected to another account",
                        "Move ${state.deviceName} here so your partners look after it.",
                        "Move this phone here",
                    ) { onUnlock("This takes ${state.deviceName} away from the account that looks after it now.", connect) },
                    busy, moveThisPhoneLabel,
                ) else NeedCard(
                    Need(
                        "This phone isn't connected",
                        "Connect ${state.deviceName} so your partners can see it's protected and answer what it asks for.",
                        "Connect this phone",
                        connect,
                    ),
                    busy, connectThisPhoneLabel,
                )
            }
        }

        item { InfoCard(streakTitle(o.streak.current), streakBody(o.streak.current, o.streak.best, "Your", "you")) }
        // The highest milestone reached, once, until it is thanked for.
        val milestone = MILESTONES.lastOrNull { it <= o.streak.current }
        // MILESTONES is ascending, so lastOrNull picks the highest one reached: a streak of 45
        // gives 30, 5 gives null and 400 gives 365. After 30 has been thanked for, a new streak
        // that reaches 7 shows nothing, because 7 is not above 30.
        if (milestone != null && milestone > milestoneSeen) {
            item {
                CardColumn {
                    Text("$milestone days in a row", style = MaterialTheme.typography.titleSmall)
                    everyDayCountsText()
                    // Writes both copies: the store keeps it for the next time this screen is
                    // composed, and the state hides the card now.
                    TextButton(onClick = {
                        store.milestoneSeen = milestone
                        milestoneSeen = milestone
                    }) { thanksLabel() }
                }
            }
        }

        item(content = partnersHeading)
        if (o.partners.isEmpty()) item(content = noPartnersYetText)
        // Keys carry a prefix because partners and invites share one LazyColumn, whose keys must
        // be unique; a partner id equal to an invite code would otherwise collide.
        items(o.partners, key = { "partner:${it.id}" }) { p ->
            CardColumn {
                Line(p.name, "Partner since ${date(p.since)}")
                // Once removal has been asked, a note replaces the button; opening the page clears
                // error so the sub-page starts without an old one.
                if (p.removalAsked) Muted("You've asked for ${p.name} to be removed.")
                else TextButton(onClick = { error = null; removing = p }, enabled = !busy) { notRespondingLabel() }
            }
        }
        // onlyPartnerText follows the list only when there is at least one partner; with none,
        // noPartnersYetText is shown above instead.
        if (o.partners.isNotEmpty()) item(content = onlyPartnerText)
        item {
            // made is filled in by the action and read in onDone; a non-null invite opens the
            // invite page on the next recomposition, and a null one leaves the list as it is.
            OutlinedButton(
                onClick = {
                    var made: AccountClient.Invite? = null
                    call({ made = client.invite() }) { invite = made }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { invitePartnerLabel() }
        }

        if (o.invites.isNotEmpty()) {
            item(content = invitesNotUsedHeading)
            // The shared text here has no link, unlike the message on the invite page.
            items(o.invites, key = { "invite:${it.code}" }) { i ->
                CardColumn {
                    Line(i.code, "Works until ${date(i.expiresAt)}")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = {
                            share("Will you be my partner on Two Flags? Use the invite code ${i.code}.")
                        }) { shareLabel() }
                        // A successful cancel bumps refresh, so the list is rebuilt from a fresh
                        // overview.
                        TextButton(
                            onClick = { call({ client.cancelInvite(i.code) }) { refresh++ } },
                            enabled = !busy,
                        ) { cancelLabel2() }
                    }
                }
            }
        }

        if (o.requests.isNotEmpty()) {
            item(content = sitesAskedHeading)
            // Requests and history each go in one keyed item holding all their rows, not one item
            // per row.
            item(key = "requests") { CardRows(o.requests, requestLine) }
        }

        if (o.history.isNotEmpty()) {
            item(content = recentHeading)
            item(key = "history") { CardRows(o.history, eventLine) }
        }

        item { Muted("Signed in as ${me.name} (${me.email})") }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { refresh++ }, enabled = !busy) { refreshLabel() }
                // Sign-out clears signedIn and overview, which brings back the sign-in form;
                // invite and removing are always null whenever this list is shown.
                TextButton(
                    onClick = { call({ client.signOut() }) { signedIn = false; overview = null } },
                    enabled = !busy,
                ) { signOutLabel() }
            }
        }
    }
}

/** One [Need] as a card: what it is, why, and the button that does it. */
@Composable
private fun NeedCard(need: Need, busy: Boolean, label: @Composable RowScope.() -> Unit) {
    CardColumn {
        Text(need.title, style = MaterialTheme.typography.titleSmall)
        Muted(need.body)
        // need.action isn't rendered: the button text comes from label, and the button is disabled
        // while a call is busy.
        Button(onClick = need.onAction, enabled = !busy) { label() }
    }
}
