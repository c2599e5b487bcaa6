/*
 * Holds fixed pieces of the partner screen as composable lambdas: four single-label row contents
 * such as button text, and one list-item header. As vals on one object, each lambda is built once
 * and shared by every place that uses it.
 */
package nz.co.zaldator.partner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nz.co.zaldator.ui.Muted

/** Composable lambdas shared by the partner screen. */
object ComposableSingletonsPartnerScreenKt {
    internal val protectInsteadLabel: @Composable RowScope.() -> Unit = {
        Text("This phone should be protected instead")
    }

    /**
     * The fifteen-minute figure in this text matches the period that PartnerWorker.schedule
     * requests.
     */
    internal val partnerHeading: @Composable LazyItemScope.() -> Unit = {
        Text("You're an accountability partner", style = MaterialTheme.typography.titleLarge)
        Muted("You're told when someone's protection goes off or goes quiet, and about anything else you chose in their alerts. Checks happen about every 15 minutes.")
    }

    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Text("Refresh")
    }

    internal val signOutLabel: @Composable RowScope.() -> Unit = {
        Text("Sign out")
    }

    internal val useDifferentlyLabel: @Composable RowScope.() -> Unit = {
        Text("Use this phone differently")
    }
}
