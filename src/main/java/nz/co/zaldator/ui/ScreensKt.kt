/*
 * Holds reusable composable content lambdas. Button contents take a RowScope receiver so they fit
 * row-based content slots, while labels and domain text take no receiver. Each draws one fixed
 * string through Text, except the two empty lambdas, which draw nothing.
 */
package nz.co.zaldator.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver goes unused inside; it only lets this lambda be passed where a RowScope
 * content slot is expected.
 */
val checkNowTextButton: @Composable RowScope.() -> Unit = @Composable { Text("Check now") }

val siteLabel: @Composable () -> Unit = @Composable { Text("Site") }

/**
 * The domain is fixed text here, not taken from any input. Its look comes from DomainStyle.
 */
val domainText: @Composable () -> Unit = @Composable { Text(text = "example.com", style = DomainStyle) }

val askPartnersButton: @Composable RowScope.() -> Unit = @Composable { Text("Ask partners") }

val partnerHereButton: @Composable RowScope.() -> Unit = @Composable { Text("My partner's here") }

val allowButton: @Composable RowScope.() -> Unit = @Composable { Text("Allow") }

/**
 * Draws the same text as siteLabel but is kept as a separate value.
 */
val siteLabelSecond: @Composable () -> Unit = @Composable { Text("Site") }

val domainTextSecond: @Composable () -> Unit = @Composable { Text(text = "example.com", style = DomainStyle) }

val blockItButton: @Composable RowScope.() -> Unit = @Composable { Text("Block it") }

/**
 * Draws nothing, for slots that need a composable but should stay empty.
 */
val emptyContentFirst: @Composable () -> Unit = {}

val takeDownButton: @Composable RowScope.() -> Unit = @Composable { Text("Take down") }

val putUpButton: @Composable RowScope.() -> Unit = @Composable { Text("Put up") }

val turnOnButton: @Composable RowScope.() -> Unit = @Composable { Text("Turn on") }

val escapeButton: @Composable RowScope.() -> Unit = @Composable { Text("Escape") }

val updateNowButton: @Composable RowScope.() -> Unit = @Composable { Text("Update now") }

val openButton: @Composable RowScope.() -> Unit = @Composable { Text("Open") }

val everythingLabel: @Composable () -> Unit = @Composable { Text("Everything") }

val blockedOnlyLabel: @Composable () -> Unit = @Composable { Text("Blocked only") }

val reportButton: @Composable RowScope.() -> Unit = @Composable { Text("Report") }

/**
 * Like emptyContentFirst, it emits no UI.
 */
val emptyContentSecond: @Composable () -> Unit = {}

val saveButton: @Composable RowScope.() -> Unit = @Composable { Text("Save") }
