package nz.co.zaldator.ui

internal class ActivityContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a position to its item's content type; p1 must be within items.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
