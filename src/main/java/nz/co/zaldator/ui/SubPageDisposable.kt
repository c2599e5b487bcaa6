/*
 * When the effect is disposed, dispose passes null and null to onSubPage.
 */
package nz.co.zaldator.ui

import androidx.compose.runtime.DisposableEffectResult

class SubPageDisposable(
    private val onSubPage: (Any?, Any?) -> Any?,
) : DisposableEffectResult {
    override fun dispose() {
        onSubPage(null, null)
    }
}
