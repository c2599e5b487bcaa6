/*
 * Supplies ready-made composable lambdas for a partners and account screen. Button captions take a
 * RowScope receiver, and list headings and notes take a LazyItemScope receiver. Two renderers turn
 * an AccountClient.Request or AccountClient.Event into one Line row with a dated subtitle. Each
 * val is set once when the object initializes, so every read returns the same lambda instance.
 */
package nz.co.zaldator.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nz.co.zaldator.account.AccountClient

internal object ComposableSingletonsPartnersScreenKt {
  /**
   * The RowScope receiver matches the content slot type of Material 3 buttons, so these captions
   * can be passed directly as button content.
   */
  val thanksLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Thanks")
  }

  val everyDayCountsText: @Composable () -> Unit = {
    Text("Every day counts. Your partners can see your streak too.")
  }

  val askLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Ask")
  }

  val cancelLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Cancel")
  }

  val whyOptionalLabel: @Composable () -> Unit = {
    Text("Why (optional)")
  }

  val tryAgainLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Try again")
  }

  val sendItAgainLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Send it again")
  }

  /**
   * The LazyItemScope receiver lets this be handed straight to a lazy list item.
   */
  val partnersHeading: @Composable (LazyItemScope.() -> Unit) = {
    Heading("Partners")
  }

  val noPartnersYetText: @Composable (LazyItemScope.() -> Unit) = {
    Muted("No partners yet.")
  }

  val notRespondingLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Not responding?")
  }

  val onlyPartnerText: @Composable (LazyItemScope.() -> Unit) = {
    Muted(
      "Only a partner can end a partnership. Each chooses their own PIN, and nobody else sees it. If one stops responding, you can ask the admin to remove them."
    )
  }

  val invitesNotUsedHeading: @Composable (LazyItemScope.() -> Unit) = {
    Heading("Invites not yet used")
  }

  val shareLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Share")
  }

  val cancelLabel2: @Composable (RowScope.() -> Unit) = {
    Text(text = "Cancel")
  }

  val invitePartnerLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Invite a partner")
  }

  val sitesAskedHeading: @Composable (LazyItemScope.() -> Unit) = {
    Heading("Sites you asked for")
  }

  /**
   * Status is compared case-sensitively. "allowed" or "declined" gives that word capitalised, plus
   * " by " and the name when by is not null; any other value, including null, shows "Waiting". For
   * example, status "allowed" with by "p2" gives "Allowed by p2 · " and then the formatted time,
   * passed to Line with true as the third argument.
   */
  val requestLine: @Composable (AccountClient.Request) -> Unit = { r: AccountClient.Request ->
    val status = r.status
    val statusText = if (status == "allowed") {
            // Reading by into a local lets the null check and the interpolation see one value.
            val by = r.by
            val byPart = if (by != null) " by $by" else ""
            "Allowed$byPart"
        } else {
            if (status == "declined") {
                val by = r.by
                val byPart = if (by != null) " by $by" else ""
                "Declined$byPart"
            } else {
                "Waiting"
            }
        }
    Line(r.domain, "$statusText · ${date(r.at)}", true)
  }

  val recentHeading: @Composable (LazyItemScope.() -> Unit) = {
    Heading("Recent")
  }

  /**
   * Unlike requestLine, this passes no third argument to Line.
   */
  val eventLine: @Composable (AccountClient.Event) -> Unit = { e: AccountClient.Event ->
    Line(e.text, date(e.at))
  }

  val signOutLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Sign out")
  }

  val refreshLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Refresh")
  }

  val moveThisPhoneLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Move this phone here")
  }

  val connectThisPhoneLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Connect this phone")
  }

  val alreadyHaveAccountLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "I already have an account")
  }

  val createAccountLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Create an account")
  }

  val forgottenPasswordLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Forgotten password")
  }
}
