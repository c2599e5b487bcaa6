package nz.co.zaldator

/** A function reference to [MainActivity.toast] on the given receiver. */
private class ToastReference(private val receiver: Any) : (String) -> Unit {
    /**
     * Casts on every call; a receiver that isn't a MainActivity throws ClassCastException.
     */
    override fun invoke(message: String) = (receiver as MainActivity).toast(message)
}
