/*
 * A key function that returns null for every item it gets.
 */
package nz.co.zaldator.ui

internal object ActivityNoKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void?  = null
}
