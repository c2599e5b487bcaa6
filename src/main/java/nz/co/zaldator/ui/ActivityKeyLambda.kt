package nz.co.zaldator.ui

internal class ActivityKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a position to its item's key; p1 must be within items.
     */
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
