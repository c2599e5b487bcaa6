/*
 * Maps a list index to contentType of that item; out-of-range indices throw.
 */
package nz.co.zaldator.ui

private class ItemContentTypeFunction2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
