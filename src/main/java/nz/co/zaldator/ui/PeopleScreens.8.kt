package nz.co.zaldator.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
