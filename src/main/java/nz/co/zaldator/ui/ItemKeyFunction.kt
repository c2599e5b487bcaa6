/*
 * Maps a list index to the key computed for that item.
 */
package nz.co.zaldator.ui

private class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
