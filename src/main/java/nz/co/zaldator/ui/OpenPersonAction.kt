/*
 * Binds one person to onOpen, giving a no-argument action that calls onOpen with them.
 */
package nz.co.zaldator.ui

import nz.co.zaldator.account.AccountClient

private class OpenPersonAction(
    private val onOpen: (AccountClient.Person) -> Unit,
    private val person: AccountClient.Person,
) : () -> Unit {
    override fun invoke() = onOpen(person)
}
