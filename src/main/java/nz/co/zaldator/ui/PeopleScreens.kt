package nz.co.zaldator.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nz.co.zaldator.account.AccountClient
import nz.co.zaldator.account.AccountClient.Alerts
import nz.co.zaldator.account.AccountClient.Allowed
import nz.co.zaldator.account.AccountClient.Person
import nz.co.zaldator.account.AccountClient.PersonDetail

/**
 * The labels behind the protection states a device (or a person, over all their phones) can
 * report. A state code not listed here is shown raw.
 */
private val STATES = mapOf(
    "ok" to "Protecting",
    "watching" to "Watch-only: blocking nothing",
    "stopped" to "Filtering is switched off",
    "silent" to "Not reporting in",
)

/**
 * The label for each kind of person in the list, as the service names how they are linked to you:
 * someone you look after, or someone you and they look after each other.
 */
private val KINDS = mapOf(
    "ward" to "You look after them",
    "mutual" to "You look after each other",
)

/** The list of people being looked after, with a "join" button at the bottom. With
 *  nobody in the list, one short line of [emptyText] is shown instead. */
fun LazyListScope.lookingAfter(
    people: List<AccountClient.Person>,
    onOpen: (AccountClient.Person) -> Unit,
    onJoin: () -> Unit,
    emptyText: String = "Nobody yet. If someone sends you an invite code, you can say yes here.",
) {
    item { Header("Looking after") }
    if (people.isEmpty()) item { Muted(emptyText) }
    // The prefix keeps these keys apart from other items in the list. Duplicate person ids would
    // break the unique-key rule.
    items(people, key = { "person:${it.id}" }) { person ->
        SandCard(onClick = { onOpen(person) }) {
            Column(Modifier.padding(16.dp)) {
                Text(person.name, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium))
                Spacer(Modifier.height(2.dp))
                // A kind missing from KINDS drops the state entirely and shows only "Paused" or "…".
                Line(
                    (KINDS[person.kind]?.let { k -> "$k - ${STATES[person.state] ?: person.state}" })
                        ?: (if (person.paused) "Paused" else "…"),
                )
            }
        }
    }
    item {
        OutlinedButton(onJoin, Modifier.fillMaxWidth()) { Text("Look after someone else") }
    }
}

/** Runs [work] on the IO dispatcher while busy, then calls [after] on success,
 *  [onSignedOut] when signed out, or [onError] with a message for any other failure. */
fun CoroutineScope.callService(
    setBusy: (Boolean) -> Unit,
    onError: (String) -> Unit,
    onSignedOut: () -> Unit,
    work: () -> Unit,
    after: () -> Unit,
) {
    setBusy(true)
    launch {
        val error = withContext(Dispatchers.IO) {
            // Every failure comes back as a value, so busy is always cleared and exactly one
            // callback runs.
            runCatching { work() }.exceptionOrNull()
        }
        // This runs back on the calling scope, before any callback, so callbacks see the screen as
        // no longer busy.
        setBusy(false)
        val whatHappened = "Something went wrong. Try again."
        when (error) {
            null -> after()
            is AccountClient.SignedOut -> onSignedOut()
            is IOException -> onError(error.message ?: whatHappened)
            else -> onError(whatHappened)
        }
    }
}

// Join a ward with an invite code, then set the PIN, typed twice.
@Composable
fun JoinDialog(
    client: AccountClient,
    onJoined: (AccountClient.Person) -> Unit,
    onSignedOut: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var inviteCode by remember { mutableStateOf("") }
    // Null means no ward yet, so the invite-code step shows. Once set, the dialog switches to the
    // PIN step.
    var ward by remember { mutableStateOf<String?>(null) }
    var pin by remember { mutableStateOf("") }
    var pinAgain by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun call(work: () -> Unit, after: () -> Unit) {
        scope.callService({ busy = it }, { error = it }, onSignedOut, work, after)
    }

    AlertDialog(
        // The dialog can't be closed while a request is running.
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            if (ward == null) {
                TextButton(
                    enabled = !busy && inviteCode.length >= 4,
                    onClick = {
                        call({
                            // The ward is set only after the invite is found, so the PIN step
                            // appears only for a code that names who sent it.
                            ward = client.inviteFrom(inviteCode)
                        }) {}
                    },
                ) { Text("Join") }
            } else {
                // Enabled only for 4 to 8 digits typed the same twice. For example, "1234" twice
                // enables it, but "12a4" or "12345" against "12344" does not.
                TextButton(
                    enabled = !busy && pin.all { it.isDigit() } &&
                        pin.length in 4..8 && pin == pinAgain,
                    onClick = {
                        var person: AccountClient.Person? = null
                        call({
                            // Accepting the invite sets the PIN and answers with the person. onJoined
                            // runs back on the screen's scope, ahead of the dismiss.
                            person = client.acceptInvite(inviteCode, pin)
                        }) { person?.let(onJoined); onDismiss() }
                    },
                ) { Text("Set PIN") }
            }
        },
        dismissButton = {
            TextButton({ if (!busy) onDismiss() }) {
                Text("Not now")
            }
        },
        title = { Text(if (ward == null) "Invite code" else "Look after $ward") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                if (ward == null) {
                    Text("Type the code from the invite.")
                    OutlinedTextField(
                        value = inviteCode,
                        onValueChange = { inviteCode = it.take(12); error = null },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = DomainStyle,
                        label = codeLabel,
                        placeholder = inviteCodeSample,
                        singleLine = true,
                    )
                } else {
                    Text(
                        "Choose a PIN of 4 to 8 digits. It unlocks $ward's phone when they " +
                            "need something turned down. Nobody else sees it, $ward included.",
                    )
                    PinField("Your PIN for $ward", pin) { pin = it; error = null }
                    PinField("Same PIN again", pinAgain) { pinAgain = it; error = null }
                }
                // The error shows under whichever step is active.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

@Composable
private fun joinDialogContent(
    invitation: String?,
    scope: CoroutineScope,
    onSignedOut: () -> Unit,
    client: AccountClient,
    onJoined: (AccountClient.Person) -> Unit,
    inviteInput: MutableState<String>,
    loading: MutableState<Boolean>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    pin: MutableState<String>,
    confirmPin: MutableState<String>,
) {
    // With no invitation yet, only the check step shows. Returning here keeps the PIN button
    // hidden.
    if (invitation == null) {
        val canPrepare = inviteText(inviteInput).isNotBlank() && !busy(loading)
        val prepare = {
            var invite = ""
            joinAttempt(scope, onSignedOut, loading, error,
                request = { invite = client.inviteFrom(inviteText(inviteInput)) },
                onSuccess = { setStatus(status, invite) })
        }
        TextButton(onClick = prepare, enabled = canPrepare) { Text(if (busy(loading)) "Checking…" else "Next") }
        return
    }

    // Enabling needs only 4+ digits in the first PIN. The confirm PIN is checked on click, and
    // matching it implies the same length.
    val ready = pinText(pin).length >= 4 && !busy(loading)
    val join = {
        if (pinText(pin) != confirmPinText(confirmPin)) {
            setError(error, "The two PINs don't match.")
        } else {
            // Set inside request and read in onSuccess, so onJoined runs only when acceptInvite
            // returned a non-null person.
            var joined: AccountClient.Person? = null
            joinAttempt(scope, onSignedOut, loading, error,
                request = { joined = client.acceptInvite(inviteText(inviteInput), pinText(pin)) },
                onSuccess = { joined?.let(onJoined) }) }
    }
    TextButton(onClick = join, enabled = ready) { Text(if (busy(loading)) "Please wait…" else "Say yes") }
}

/** The typed invite code. */
private fun inviteText(input: MutableState<String>): String = input.value

/** Whether a call to the service is running. */
private fun busy(loading: MutableState<Boolean>): Boolean = loading.value

/** The PIN as typed the first time. */
private fun pinText(pin: MutableState<String>): String = pin.value

/** The PIN as typed the second time. */
private fun confirmPinText(confirmPin: MutableState<String>): String = confirmPin.value

/** Keeps what the invite check found: the name of who sent the invite. */
private fun setStatus(status: MutableState<String?>, text: String) {
    status.value = text
}

private fun setError(error: MutableState<String?>, text: String) {
    error.value = text
}

/**
 * Runs one step of joining through [callService]: [loading] is set while [request] runs, a failure
 * lands in [error], a lapsed session calls [onSignedOut], and [onSuccess] runs when it worked.
 */
private fun joinAttempt(
    scope: CoroutineScope,
    onSignedOut: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    request: () -> Unit,
    onSuccess: () -> Unit,
) {
    scope.callService({ loading.value = it }, { error.value = it }, onSignedOut, request, onSuccess)
}

@Composable
private fun joinDialogCancelButton(onClick: () -> Unit, loading: MutableState<Boolean>) {
    TextButton(
        onClick = onClick,
        enabled = !busy(loading),
        content = cancelLabelA,
    )
}

@Composable
private fun PinField(label: String, value: String, onChange: (String) -> Unit) {
    // Drops non-digits and keeps at most 8, so "1a2b3" becomes "123". Keyed on onChange so the
    // filter is rebuilt only when the callback changes.
    val chooseDigits = remember(onChange) {
        { typed: String -> onChange(typed.filter { it.isDigit() }.take(8)) }
    }
    OutlinedTextField(
        value = value,
        onValueChange = chooseDigits,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(),
    )
}

// Shows one person's details (personScreenContent), with a PIN dialog and a confirmation dialog
// for stopping being their partner.
@Composable
fun PersonScreen(
    client: AccountClient, person: AccountClient.Person, onBack: () -> Unit, onLeft: () -> Unit,
    onSignedOut: () -> Unit, toast: (String) -> Unit, modifier: Modifier = Modifier,
    inlineHeader: Boolean = true,
) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<AccountClient.PersonDetail?>(null) }
    // The states are also handed to personScreenContent and its rows, which read and set them.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Reload counter: bumping it reruns the LaunchedEffect below, so the details are fetched
    // again.
    val reloadState = remember { mutableIntStateOf(0) }
    val reload by reloadState
    val changingPinState = remember { mutableStateOf(false) }
    var changingPin by changingPinState
    val confirmingRemoveState = remember { mutableStateOf(false) }
    var confirmingRemove by confirmingRemoveState
    // Runs a change with its errors shown as toasts, then reloads the details.
    fun change(work: () -> Unit, onDone: () -> Unit) {
        // Errors here go to a toast rather than to error, so a failed change keeps the loaded
        // details on screen. The reload comes after onDone, so every completed change reloads
        // the details.
        personScreenChange(scope, onSignedOut, busyState, toast, reloadState, work, onDone)
    }

    // Runs once on entry and again each time reload changes.
    LaunchedEffect(reload) {
        var loaded: AccountClient.PersonDetail? = null
        // The result goes into a local first. detail and error are only set in the last block, so
        // a reload that reports an error keeps any earlier detail alongside the error line.
        scope.callService({ busy = it }, { error = it }, onSignedOut, { loaded = client.person(person.id) }) {
            detail = loaded
            error = null
        }
    }

    val name = person.name
    val d = detail

    if (changingPin) {
        PinDialog(name, busy, onSave = { pin ->
            change({ client.changePin(person.id, pin) }) {
                toast("PIN changed. $name's phone picks it up within 15 minutes.")
                changingPin = false
            }
        }, onDismiss = { changingPin = false })
    }
    // Also needs the loaded detail, because the wording depends on how many other partners there
    // are.
    if (confirmingRemove && d != null) {
        // With one other partner the text reads "1 other partner". With two it reads "2 other
        // partners".
        val onlyPartner = d.otherPartners.isEmpty()
        AlertDialog(
            onDismissRequest = { confirmingRemove = false },
            title = { Text("Stop being $name's partner?") },
            text = { Text(
                if (onlyPartner) "You're $name's only partner. Their phone stays protected, but nothing will need a PIN, so they can turn protection down themselves. They'll be told."
                else "$name will still have ${d.otherPartners.size} other partner${if (d.otherPartners.size == 1) "" else "s"}. They'll be told."
            ) },
            confirmButton = {
                TextButton(onClick = {
                    change({ client.leave(person.id) }) {
                        // The dialog is closed before onLeft, so it is never left open on a screen
                        // being left.
                        confirmingRemove = false
                        toast("No longer $name's partner")
                        onLeft()
                    }
                }, enabled = !busy, content = stopLabel)
            },
            dismissButton = { TextButton(onClick = { confirmingRemove = false }, content = cancelLabelB) },
        )
    }

    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Header(inlineHeader, onBack, name) }
        item {
            // The spinner shows only while nothing is loaded and no error is set. Once an error is
            // set, personScreenContent's error line and retry below show instead.
            if (d == null) { if (error == null) Centered { CircularProgressIndicator() } }
            else if (d.self) {
                CardColumn {
                    Text("You are $name's partner", style = MaterialTheme.typography.titleSmall)
                    Button(
                        onClick = { confirmingRemove = true },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                            contentColor = MaterialTheme.colorScheme.onErrorContainer,
                        ),
                    ) { Text("End our relationships…") }
                }
            } else {
                CardColumn {
                    Text("$name's partner", style = MaterialTheme.typography.titleSmall)
                    OutlinedButton(
                        onClick = { confirmingRemove = true },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    ) { Text("Stop being $name's partner…") }
                }
            }
        }
        // Their requests, phones, allowed sites, alerts, PIN, other partners and history. The
        // Header above already carries the title, so the content draws none of its own.
        personScreenContent(
            false, d, name, errorState, busyState, reloadState, onBack, scope, { it?.let(toast) }, onSignedOut,
            client, person, changingPinState, confirmingRemoveState,
        )
        // The note appears only after the details have loaded.
        if (d != null) {
            item { Note("Protection and the fence are managed by the partner — everyone who shares this phone gets the same say in them.") }
        }
    }
}

// Builds the lazy list body of the person screen: header, streak, pending requests,
// devices, allowed sites, history and actions.
private fun LazyListScope.personScreenContent(
    showTitle: Boolean,
    detail: AccountClient.PersonDetail?,
    personName: String,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    reloadState: MutableIntState,
    onBack: () -> Unit,
    scope: CoroutineScope,
    toast: (String?) -> Unit,
    onSignedOut: () -> Unit,
    client: AccountClient,
    person: AccountClient.Person,
    changingPinState: MutableState<Boolean>,
    confirmStopState: MutableState<Boolean>,
) {
    if (showTitle) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { backIcon() }
                Spacer(Modifier.width(4.dp))
                Text(personName, style = MaterialTheme.typography.titleLarge)
            }
        }
    }
    errorMessage(errorState)?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }

    // Without detail, show only a loading or failure message. The return below keeps every later
    // section, which reads detail, from running.
    if (detail == null) {
        item {
            Muted(if (isLoading(loadingState)) "Loading\u2026" else "Couldn't load this page.")
        }
        // Retry is offered only when not loading, so it cannot stack onto a load already in
        // flight. It works by raising the reload count by one.
        if (!isLoading(loadingState)) {
            item {
                TextButton(onClick = { setReloadCount(reloadState, reloadCount(reloadState) + 1) }) { tryAgainLabel() }
            }
        }
        return
    }

    item {
        val detailStreak = detail.streak
        InfoCard(streakTitle(detailStreak.current), streakBody(detailStreak.current, detailStreak.best, "Their", "they"))
    }

    if (detail.requests.isNotEmpty()) {
        item { Heading("Asking to be allowed (${detail.requests.size})") }
        val requests = detail.requests
        // The "req:" and "dev:" prefixes keep request ids and device names from clashing as keys
        // in this one list. Lazy list keys must be unique, so two requests with the same id would
        // fail.
        items(
            requests.size, key = { "req:" + requests[it].id },
            itemContent = { RequestItemContent(requests, scope, toast, onSignedOut, client, person, loadingState, reloadState)(this, it) },
        )
    }

    item { phonesHeading() }

    if (detail.devices.isEmpty()) item { noPhoneMuted() }
    val devices = detail.devices
    // Devices are keyed by name, so two devices sharing a name would give a duplicate key. An
    // empty list adds no rows, only the label above.
    items(devices.size, key = { "dev:" + devices[it].name }, itemContent = { DeviceItemContent(devices)(this, it) })

    item { allowedSitesHeading() }

    if (detail.allow.isEmpty()) {
        item { nothingYetMuted() }
    }

    if (detail.allow.isNotEmpty()) {
        // All allowed sites render inside one card under the fixed key "allow", not as separate
        // list items.
        item(key = "allow") {
            CardRows(detail.allow) { a ->
                AllowedEntryRow(scope, toast, onSignedOut, client, person, loadingState, reloadState, a)
            }
        }
    }

    item {
        SandCard {
            AddSiteSection(scope, toast, onSignedOut, client, person, loadingState, reloadState)
        }
    }

    item { alertsHeading() }

    item {
        SandCard {
            AlertsSection(detail, scope, toast, onSignedOut, client, person, loadingState, reloadState)
        }
    }

    item { pinHeading() }

    item {
        SandCard {
            Row(
                Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Only you know it. Any one partner's PIN unlocks $personName's phone.",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(12.dp))
                // Disabled while loading. The click only raises the changing-PIN flag and acts on
                // nothing directly.
                OutlinedButton(
                    onClick = { setChangingPin(changingPinState, true) },
                    enabled = !isLoading(loadingState)
                ) { changeLabel() }
            }
        }
    }

    item { otherPartnersHeading() }

    item {
        SandCard {
            // With no other partners, the card says this user is the only partner instead of
            // showing an empty joined string.
            val partnersText = if (detail.otherPartners.isEmpty()) {
                "You're $personName's only partner."
            } else {
                detail.otherPartners.joinToString(", ")
            }
            Text(partnersText, Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
        }
    }

    if (detail.history.isNotEmpty()) {
        item { whatHappenedHeading() }
        item(key = "history") {
            // Only the first 30 history entries are shown.
            CardRows(detail.history.take(30), eventLine)
        }
    }

    item { twoFlagsHeading() }
    item { partnerLimits() }

    item {
        Spacer(Modifier.height(8.dp))
        // Like the PIN button, this only raises a confirmation flag and is disabled while loading.
        TextButton(
            onClick = { setConfirmStopFlag(confirmStopState, true) },
            enabled = !isLoading(loadingState)
        ) { Text("Stop being $personName's partner", color = MaterialTheme.colorScheme.error) }
    }
}

private fun errorMessage(error: MutableState<String?>): String? = error.value

private fun isLoading(loading: MutableState<Boolean>): Boolean = loading.value

/** The reload counter: raising it loads the person again. */
private fun reloadCount(reload: MutableIntState): Int = reload.intValue

private fun setReloadCount(reload: MutableIntState, count: Int) {
    reload.intValue = count
}

/** Raises or lowers the flag that shows the PIN dialog. */
private fun setChangingPin(changingPin: MutableState<Boolean>, value: Boolean) {
    changingPin.value = value
}

/** Raises or lowers the flag that asks to confirm stopping being their partner. */
private fun setConfirmStopFlag(confirmStop: MutableState<Boolean>, value: Boolean) {
    confirmStop.value = value
}

/**
 * Runs a change to a person through [callService] with [busy] set meanwhile: a failure goes to
 * [toast] and keeps what is on screen, a lapsed session calls [onSignedOut], and success calls
 * [onDone] and then raises [reload], so the person is loaded again.
 */
internal fun personScreenChange(
    scope: CoroutineScope,
    onSignedOut: () -> Unit,
    busy: MutableState<Boolean>,
    toast: (String) -> Unit,
    reload: MutableIntState,
    work: () -> Unit,
    onDone: () -> Unit,
) {
    scope.callService({ busy.value = it }, toast, onSignedOut, work) {
        onDone()
        reload.intValue++
    }
}

/** [personScreenChange] with nothing more to do on success than reload. */
private fun changePerson(
    scope: CoroutineScope,
    onSignedOut: () -> Unit,
    working: MutableState<Boolean>,
    toast: (String?) -> Unit,
    reload: MutableIntState,
    work: () -> Unit,
) = personScreenChange(scope, onSignedOut, working, toast, reload, work) {}

/** One allowed domain with who added it, its note, and a button to remove it. */
@Composable
private fun AllowedEntryRow(
    scope: CoroutineScope,
    toast: (String?) -> Unit,
    onSignedOut: () -> Unit,
    client: AccountClient,
    person: Person,
    working: MutableState<Boolean>,
    reload: MutableIntState,
    entry: Allowed,
) {
    // Controls are disabled while working is set, so no second change can start from this row
    // while one is running.
    val canWork = !working.value
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Subtree entries are shown with a "*." prefix before the domain.
            Text("${if (entry.subtree) "*." else ""}${entry.domain}", style = DomainStyle)
            val provenance =
                listOfNotNull(entry.by?.let { "by $it" }, entry.note.takeIf { it.isNotBlank() }?.let { "“$it”" })
                    .joinToString(" · ")
            // When there is no adder and the note is blank, a single space keeps the muted line in
            // place so rows stay the same height.
            Muted(provenance.ifEmpty { " " })
        }
        TextButton({
            changePerson(scope, onSignedOut, working, toast, reload, {
                client.removeAllowed(person.id, entry.domain)
            })
        }, enabled = canWork, content = removeLabel)
    }
}

/** Section for adding a site to the person's allowed list. */
@Composable
private fun AddSiteSection(
    scope: CoroutineScope,
    toast: (String?) -> Unit,
    onSignedOut: () -> Unit,
    client: AccountClient,
    person: Person,
    working: MutableState<Boolean>,
    reload: MutableIntState,
) {
    Column(Modifier.padding(16.dp)) {
        val canWork = !working.value
        // Remembered so the same callback is handed to AddSite across recompositions.
        val onAdd: (String, Boolean) -> Unit = remember(scope, toast, onSignedOut, client, person) {
            { domain, subtree ->
                changePerson(scope, onSignedOut, working, toast, reload, {
                    client.addAllowed(person.id, domain, subtree)
                })
            }
        }
        // The first argument is true while a change is running.
        AddSite(!canWork, onAdd)
    }
}

/** The person's alert settings; each change is saved. */
@Composable
private fun AlertsSection(
    detail: PersonDetail,
    scope: CoroutineScope,
    toast: (String?) -> Unit,
    onSignedOut: () -> Unit,
    client: AccountClient,
    person: Person,
    working: MutableState<Boolean>,
    reload: MutableIntState,
) {
    Column(Modifier.padding(16.dp)) {
        val alerts = detail.alerts
        val canWork = !working.value
        val onChange: (Alerts) -> Unit = remember(scope, toast, onSignedOut, client, person) {
            { a ->
                changePerson(scope, onSignedOut, working, toast, reload, { client.setAlerts(person.id, a) })
            }
        }
        AlertSettings(alerts, !canWork, onChange)
    }
}

// Card that expands on tap to list the partner limits.
@Composable
internal fun PartnerLimits() {
    // Starts collapsed; plain remember resets this when the activity is recreated.
    var limitsExpanded by remember { mutableStateOf(false) }

    SandCard {
        // Order matters: clickable comes before padding, so the padding area is tappable too, and
        // animateContentSize animates the height change when the list opens or closes. The click
        // label names the next action.
        Column(modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = if (limitsExpanded) "Hide" else "Show") { limitsExpanded = !limitsExpanded }
            .padding(16.dp)
            .animateContentSize()
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Four things to know, so nothing surprises you",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // Decorative only, since the click label already announces the action.
                Icon(
                    imageVector = if (limitsExpanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (limitsExpanded) {
                for (item in PARTNER_LIMITS) {
                    // Spacer comes before each item, so it also separates the title row; an empty
                    // list adds nothing.
                    Spacer(Modifier.height(10.dp))
                    Text(text = item, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

@Composable
fun RequestCard(request: AccountClient.Waiting, busy: Boolean, onAnswer: (Boolean, Boolean) -> Unit) {
    // Seeded once from request.subtree and kept across recompositions, so later changes to the
    // request's subtree value do not reset the user's choice.
    val subtree = remember { mutableStateOf(request.subtree) }
    SandCard {
        Column(Modifier.padding(16.dp)) {
            Text(request.domain, style = DomainStyle)
            // listOfNotNull drops a missing device or date, so no stray " · " separator appears.
            Muted(listOfNotNull(request.device, date(request.at)).joinToString(" · "))
            if (request.reason.isNotBlank()) Text("“${request.reason}”", style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(subtree.value, { subtree.value = it })
                Text("Also its subdomains", style = MaterialTheme.typography.bodyMedium)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // onAnswer gets (allowed, subtree), with the checkbox's current value passed on
                // both Allow and Decline.
                Button({ onAnswer(true, subtree.value) }, enabled = !busy, content = allowLabelA)
                OutlinedButton({ onAnswer(false, subtree.value) }, enabled = !busy, content = declineLabel)
            }
        }
    }
}

/** A device and how its protection is doing. */
@Composable
fun DeviceCard(device: AccountClient.Device) {
    val noReportYet = device.lastSeen == null
    // A state of "ok" is not enough on its own: a device that has never reported is shown in the
    // error colour whatever its state says.
    val protecting = device.state == "ok" && !noReportYet
    SandCard {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(device.name, style = MaterialTheme.typography.titleMedium)
            // Unknown states are shown as their raw key
            val stateText = if (noReportYet) "Waiting for its first report"
                else STATES[device.state] ?: device.state
            Text(
                stateText,
                color = if (protecting) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.error
            )
            // The report line appears only after a first report; uninstall protection is a
            // nullable flag, so null reads as "unknown".
            device.lastSeen?.let { lastSeen ->
                val protection = when (device.uninstallProtection) {
                    true -> "on"
                    false -> "off"
                    null -> "unknown"
                }
                Muted("Last report ${date(lastSeen)} · uninstall protection $protection")
            }
            // A null count hides this line; zero still shows.
            device.entries?.let { Muted("${formatCount(it)} sites on its blocklists") }
            if (device.localAllow.isNotEmpty()) {
                Muted("Allowed on the phone itself: ${device.localAllow.joinToString(", ")}")
            }
        }
    }
}

// The AddSite form: a domain text field, an include-subdomains checkbox and
// an add button that hands the trimmed domain on and clears the field.
@Composable
private fun AddSite(busy: Boolean, onAdd: (domain: String, includeSubdomains: Boolean) -> Unit) {
    var domain by remember { mutableStateOf("") }
    // Starts checked, so subdomains are included unless the user unticks it.
    var includeSubs by remember { mutableStateOf(true) }
    Column {
        OutlinedTextField(
            value = domain,
            onValueChange = { domain = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = exampleDomain,
            label = { Text("Add a protected site") },
            singleLine = true,
            textStyle = DomainStyle,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = includeSubs, onCheckedChange = { includeSubs = it })
            // Weight 1f takes the spare width, pushing the button to the row's end.
            Text(
                "Include its subdomains",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Enabled only when the text isn't all whitespace and busy is false, so onAdd never
            // receives an empty trimmed domain. The field clears after adding, but the checkbox
            // keeps its value for the next site.
            Button(onClick = { onAdd(domain.trim(), includeSubs); domain = "" },
                   enabled = domain.isNotBlank() && !busy) { Text("Add site") }
        }
    }
}

// Account alert settings: each switch and radio row reports its choice back
// through onChange as an updated copy of the alerts.
@Composable
private fun AlertSettings(
    alerts: AccountClient.Alerts,
    busy: Boolean,
    onChange: (AccountClient.Alerts) -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        Muted("You're always told if protection goes off or goes quiet. That can't be turned off.")

        SwitchRow(
            label = "Sites they ask for",
            checked = alerts.requests,
            busy = busy,
            onChange = { onChange(alerts.copy(requests = it)) },
        )
        SwitchRow(
            label = "Blocked adult sites and ways around the filter",
            checked = alerts.lookups,
            busy = busy,
            onChange = { onChange(alerts.copy(lookups = it)) },
        )
        // The radio rows show only while lookups is on, but siteNames is kept by copy, so turning
        // lookups off and on restores the earlier choice.
        if (alerts.lookups) {
            // Both radios read the one siteNames flag, so exactly one is ever selected.
            RadioRow(
                label = "Just how many, by type",
                selected = !alerts.siteNames,
                busy = busy,
                onSelect = { onChange(alerts.copy(siteNames = false)) },
            )
            RadioRow(
                label = "How many, and the site names",
                selected = alerts.siteNames,
                busy = busy,
                onSelect = { onChange(alerts.copy(siteNames = true)) },
            )
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, busy: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label the leftover width, keeping the switch at the row's end.
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // Input is off while busy because each onChange copies the alerts passed in now, so a
        // second tap before they update would build on old values.
        Switch(checked = checked, onCheckedChange = onChange, enabled = !busy)
    }
}

@Composable
private fun RadioRow(label: String, selected: Boolean, busy: Boolean, onSelect: () -> Unit) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onSelect, enabled = !busy)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Asks twice for a new PIN for [name]'s phone and hands it to [onSave] once both entries match. */
@Composable
private fun PinDialog(
    name: String, busy: Boolean,
    onSave: (String) -> Unit, onDismiss: () -> Unit,
) {
    var pin by remember { mutableStateOf("") }
    // Only the first entry's length gates the confirm button. This one is checked just by equality
    // on press, so "1234" against "123" shows the mismatch message.
    var pinAgain by remember { mutableStateOf("") }
    // Null hides the message; only a confirm press with differing entries sets it.
    var error by remember { mutableStateOf<String?>(null) }
    // Dismissing is ignored while a save is still in flight.
    val dismiss = remember(busy, onDismiss) { { if (!busy) onDismiss() } }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("New PIN for ${name}'s phone") },
        dismissButton = { TextButton(onDismiss, enabled = !busy, content = cancelLabelC) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("4 to 8 digits. Your old PIN stops working once the phone next reports in.")
                // Any edit to either field clears the message, so it only reflects the last
                // confirm press.
                PinField("New PIN", pin, onChange = { pin = it; error = null })
                PinField("Same PIN again", pinAgain, onChange = { pinAgain = it; error = null })
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (pin != pinAgain) error = "The two PINs don't match."
                    else onSave(pin)
                },
                enabled = pin.length >= 4 && !busy,
            ) { Text("Set PIN on that phone") }
        })
}

@Composable
fun PersonScreen(
    client: AccountClient,
    person: AccountClient.Person,
    name: String,
    onMessage: (String) -> Unit,
    onSignedOut: () -> Unit,
    onLeft: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<AccountClient.PersonDetail?>(null) }
    var busy by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    var refresh by remember { mutableIntStateOf(0) }
    // The dialog's confirm button is disabled while a call is busy, so it cannot be sent twice.
    var showPin by remember { mutableStateOf(false) }
    var showLeave by remember { mutableStateOf(false) }

    // Runs a service call with the busy flag set; the refresh counter is bumped whether
    // the call fails or succeeds so the screen reloads.
    fun change(work: () -> Unit, after: () -> Unit = {}) =
        scope.callService(
            { busy = it },
            { message ->
                onMessage(message)
                // On failure, any open dialog stays open.
                refresh++
            },
            onSignedOut,
            work,
        ) {
            // The caller's step runs before the counter bump, so dialogs close and messages show
            // before the refresh.
            after()
            refresh++
        }

    if (showPin) AlertDialog(
        onDismissRequest = { showPin = false },
        confirmButton = {
            TextButton(
                onClick = {
                    val newPin = pin
                    change({ client.changePin(person.id, newPin) }) {
                        // The dialog closes only on success; after a failure it stays open with
                        // the entered PIN kept, so the user can retry.
                        showPin = false
                        onMessage("PIN changed. $name's phone picks it up within 15 minutes.")
                    }
                },
                enabled = !busy,
            ) { Text("Change") }
        },
        text = { OutlinedTextField(pin, { pin = it }, label = { Text("New PIN") }) },
    )

    if (showLeave) AlertDialog(
        onDismissRequest = { showLeave = false },
        confirmButton = {
            TextButton(
                onClick = {
                    change({ client.leave(person.id) }) {
                        showLeave = false
                        onMessage("You're no longer $name's partner")
                        // Called last, after the leave succeeded and the message was sent.
                        onLeft()
                    }
                },
                enabled = !busy,
            ) { Text("Leave") }
        },
    )
}
