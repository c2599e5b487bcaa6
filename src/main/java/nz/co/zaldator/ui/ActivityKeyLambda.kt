package nz.co.zaldator.ui

internal class ActivityKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a position to its item's key; index must be within items.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
