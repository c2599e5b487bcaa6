/*
 * Key callback that ignores its item and returns null for every one.
 */
package nz.co.zaldator.ui

private class ItemsDefaultKey2 : (Any?) -> Void? {
    override fun invoke(item: Any?) = null
}
