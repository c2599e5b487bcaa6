package nz.co.zaldator.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import nz.co.zaldator.account.AccountClient

// Each entry is a device, shown as a DeviceCard.
class DeviceItemContent(
    private val items: List<AccountClient.Device>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The LazyItemScope argument is not used.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or get throws.
        val device = items[index]
        DeviceCard(device = device)
    }
}
