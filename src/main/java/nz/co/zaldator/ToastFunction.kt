package nz.co.zaldator

/** Kotlin function reference `this@MainActivity::toast` as a `(String) -> Unit`. */
internal class ToastFunction(
    /** Captured once, so every invoke toasts through the same activity. */
    private val receiver: MainActivity,
) : Function1<String, Unit> {
    override fun invoke(message: String) {
        receiver.toast(message)
    }
}
