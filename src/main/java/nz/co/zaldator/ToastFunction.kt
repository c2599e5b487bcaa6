package nz.co.zaldator

/** Kotlin function reference `this@MainActivity::toast` as a `(String) -> Unit`. */
internal class ToastFunction(receiver: MainActivity) : Function1<String, Unit> {
    /**
     * Captured once, so every invoke toasts through the same activity.
     */
    private val receiver: MainActivity

    init {
        this.receiver = receiver
    }

    override fun invoke(p1: String) {
        receiver.toast(p1)
    }
}
