/*
 * Holds top-level composable lambdas that render fixed headings, labels, muted notes and an icon,
 * so callers can pass one long-lived instance as slot content. The receiver type tells where each
 * lambda fits: RowScope ones go into Row-scoped content slots, LazyItemScope ones into lazy list
 * items, and plain ones into unscoped slots. Each value is created once, when the file's
 * properties are initialized, and holds no state.
 */
package nz.co.zaldator.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nz.co.zaldator.account.AccountClient

// Shared instances of the static composable lambdas used by the people screens.
internal val youLookAfterHeading: @Composable LazyItemScope.() -> Unit = { Heading("You look after") }

internal val haveInviteCodeLabel: @Composable RowScope.() -> Unit = { Text("I have an invite code") }
/**
 * cancelLabelA, cancelLabelB and cancelLabelC are separate instances with the same text, so
 * rewording one leaves the others unchanged.
 */
internal val cancelLabelA: @Composable RowScope.() -> Unit = { Text("Cancel") }
internal val codeLabel: @Composable () -> Unit = { Text("Code") }
/**
 * Uses DomainStyle, the same style as exampleDomain, so both sample values render alike.
 */
internal val inviteCodeSample: @Composable () -> Unit = { Text("ABCD-EFGH", style = DomainStyle) }

internal val stopLabel: @Composable RowScope.() -> Unit = { Text("Stop") }
internal val cancelLabelB: @Composable RowScope.() -> Unit = { Text("Cancel") }
/**
 * Accessibility services read "Back" aloud for this icon, and the AutoMirrored arrow flips in
 * right-to-left layouts.
 */
internal val backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back") }
internal val tryAgainLabel: @Composable RowScope.() -> Unit = { Text("Try again") }
internal val phonesHeading: @Composable LazyItemScope.() -> Unit = { Heading("Phones") }
internal val noPhoneMuted: @Composable LazyItemScope.() -> Unit = { Muted("No phone is reporting yet.") }

internal val allowedSitesHeading: @Composable LazyItemScope.() -> Unit = { Heading("Allowed sites") }
internal val nothingYetMuted: @Composable LazyItemScope.() -> Unit = { Muted("Nothing yet.") }
internal val removeLabel: @Composable RowScope.() -> Unit = { Text("Remove") }
internal val alertsHeading: @Composable LazyItemScope.() -> Unit = { Heading("Your alerts") }

internal val pinHeading: @Composable LazyItemScope.() -> Unit = { Heading("Your PIN") }
internal val changeLabel: @Composable RowScope.() -> Unit = { Text("Change") }
internal val otherPartnersHeading: @Composable LazyItemScope.() -> Unit = { Heading("Other partners") }
internal val whatHappenedHeading: @Composable LazyItemScope.() -> Unit = { Heading("What has happened") }
/**
 * Unlike the others, this lambda takes an event and passes its text plus date(event.at) to Line,
 * so date decides how the timestamp appears.
 */
internal val eventLine: @Composable (AccountClient.Event) -> Unit = { event -> Line(event.text, date(event.at)) }
internal val twoFlagsHeading: @Composable LazyItemScope.() -> Unit = { Heading("What Two Flags can't catch") }
/**
 * Delegates to PartnerLimits with no arguments, so whatever it shows lives in that composable.
 */
internal val partnerLimits: @Composable LazyItemScope.() -> Unit = { PartnerLimits() }

/**
 * allowLabelA and allowLabelB are distinct instances with identical text.
 */
internal val allowLabelA: @Composable RowScope.() -> Unit = { Text("Allow") }
internal val declineLabel: @Composable RowScope.() -> Unit = { Text("Decline") }
internal val addSiteLabel: @Composable () -> Unit = { Text("Add a site") }
internal val exampleDomain: @Composable () -> Unit = { Text("example.com", style = DomainStyle) }
internal val allowLabelB: @Composable RowScope.() -> Unit = { Text("Allow") }

internal val saveLabel: @Composable RowScope.() -> Unit = { Text("Save") }
internal val cancelLabelC: @Composable RowScope.() -> Unit = { Text("Cancel") }
