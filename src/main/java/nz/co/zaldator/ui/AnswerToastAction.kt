/*
 * Toasts the outcome: allow true shows "Allowed" and false shows "Declined", each followed by the
 * request's domain.
 */
package nz.co.zaldator.ui

import nz.co.zaldator.account.AccountClient

class AnswerToastAction(
    private val toast: (String) -> Unit,
    private val allow: Boolean,
    private val request: AccountClient.Waiting,
) : () -> Unit {
    override fun invoke() = toast(if (allow) "Allowed ${request.domain}" else "Declined ${request.domain}")
}
