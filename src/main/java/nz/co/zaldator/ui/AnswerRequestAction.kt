/*
 * Packs one answer to a waiting request into a no-argument callback that passes both ids and flags
 * to the client.
 */
package nz.co.zaldator.ui

import nz.co.zaldator.account.AccountClient

class AnswerRequestAction(
    private val client: AccountClient,
    private val person: AccountClient.Person,
    private val request: AccountClient.Waiting,
    private val allow: Boolean,
    private val subtree: Boolean,
) : () -> Unit {
    override fun invoke() {
        client.answer(person.id, request.id, allow, subtree)
    }
}
