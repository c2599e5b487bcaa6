package nz.co.zaldator

import nz.co.zaldator.filter.PinGate

/** Kotlin function reference `gate::verify` as a `(String) -> Result`. */
internal class PinVerifyFunction(
    /** Bound once at construction, so every call checks against the same gate. */
    private val receiver: PinGate,
) : Function1<String, PinGate.Result> {
    override fun invoke(pin: String): PinGate.Result {
        return receiver.verify(pin)
    }
}
