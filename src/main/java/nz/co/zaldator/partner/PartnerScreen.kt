/*
 * Runs a partner's account flow. Until signed in, it shows a sign-in, sign-up and reset form, and
 * success schedules the background worker. Once signed in, it loads the people list through the
 * account client and shows the selected person's screen, a join dialog over the list, or the list
 * itself. Every service call goes through the local call helper, which sets the shared busy and
 * error state and resets the screen when the session ends. Raising the refresh counter reloads the
 * list.
 */
package nz.co.zaldator.partner

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nz.co.zaldator.account.AccountClient
import nz.co.zaldator.account.AccountStore
import nz.co.zaldator.ui.JoinDialog
import nz.co.zaldator.ui.Muted
import nz.co.zaldator.ui.PersonScreen
import nz.co.zaldator.ui.SignInForm
import nz.co.zaldator.ui.callService
import nz.co.zaldator.ui.lookingAfter

@Composable
fun PartnerScreen(
    context: Context,
    onSignedIn: () -> Unit,
    onSwitchRole: () -> Unit,
    toast: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so recompositions reuse one store and the one client built on it.
    val store = remember { AccountStore(context) }
    val client = remember { AccountClient(store) }
    val scope = rememberCoroutineScope()

    // Read from the store only on first composition; after that only this screen's callbacks
    // change it.
    var signedIn by remember { mutableStateOf(store.signedIn) }
    var people by remember { mutableStateOf<List<AccountClient.Person>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Used only as the key of the loading effect, so any increment triggers a reload whatever the
    // value.
    var refresh by remember { mutableIntStateOf(0) }
    var person by remember { mutableStateOf<AccountClient.Person?>(null) }
    var joining by remember { mutableStateOf(false) }

    // Clears the list and selection and sets a message, so the sign-in form shows why the user was
    // returned to it.
    val onSignedOut = remember { { signedIn = false; people = null; person = null; error = "Sign in again." } }

    // Runs a service call with this screen's busy, error and signed-out handling.
    fun call(action: () -> Unit, onDone: () -> Unit = {}) =
        scope.callService({ busy = it }, { error = it }, onSignedOut, action, onDone)

    if (!signedIn) {
        // Flipping signedIn recomposes into the list branch, whose effect then loads the people.
        val onDoneSignIn = {
            PartnerWorker.schedule(context)
            error = null
            signedIn = true
            onSignedIn()
        }
        // In onForgot, result is captured by both lambdas: the action fills it and onDone toasts
        // it.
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
            enrollment = true,
        ) {
            TextButton(onClick = onSwitchRole) { Text("I'm the person being looked after") }
        }
        // Returning early keeps the loading effect and list from composing while signed out.
        return
    }

    // Runs on the first signed-in composition and again whenever refresh changes, scheduling the
    // worker each time.
    LaunchedEffect(refresh) {
        PartnerWorker.schedule(context)
        // Copied to people only in onDone, so a failed load leaves people unchanged; on a first
        // failure that is null, which shows the error text below.
        var loaded: List<AccountClient.Person>? = null
        call({ loaded = client.people() }) {
            people = loaded
            error = null
        }
    }

    // The selected person replaces the whole list; back or leaving clears the selection and bumps
    // refresh so the list reloads.
    person?.let { selected ->
        PersonScreen(
            client = client,
            person = selected,
            onBack = { person = null; refresh++ },
            onLeft = { person = null; refresh++ },
            onSignedOut = onSignedOut,
            toast = toast,
            modifier = modifier,
        )
        return
    }

    // Composed before the list, which still renders beneath the dialog.
    if (joining) {
        JoinDialog(
            client = client,
            onJoined = {
                joining = false
                toast("You now look after ${it.name}")
                refresh++
            },
            onSignedOut = { joining = false; onSignedOut() },
            onDismiss = { joining = false },
        )
    }

    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("The people you look after", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }

        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }

        val list = people
        // Null means not loaded yet or the load failed; busy tells the two apart.
        if (list == null) {
            item { Muted(if (busy) "Loading…" else "Couldn't load the people you look after.") }
        } else {
            lookingAfter(list, onOpen = { person = it }, onJoin = { joining = true })
        }

        item {
            Spacer(Modifier.height(8.dp))
            // Disabled while busy, so a reload cannot start during another call.
            TextButton(onClick = { refresh++ }, enabled = !busy, content = ComposableSingletonsPartnerScreenKt.refreshLabel)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    onClick = {
                        call({ client.signOut() }) {
                            // The worker is cancelled only after sign-out succeeds; on failure the
                            // screen stays signed in.
                            PartnerWorker.cancel(context)
                            signedIn = false
                            people = null
                        }
                    },
                    enabled = !busy,
                ) { Text("Sign out", color = MaterialTheme.colorScheme.error) }
                TextButton(onClick = onSwitchRole) { Text("Switch seat") }
            }
        }
    }
}
