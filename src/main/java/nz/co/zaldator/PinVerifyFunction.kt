package nz.co.zaldator

import nz.co.zaldator.filter.PinGate

/** Kotlin function reference `gate::verify` as a `(String) -> Result`. */
internal class PinVerifyFunction(receiver: PinGate) : Function1<String, PinGate.Result> {
    /**
     * Bound once at construction, so every call checks against the same gate.
     */
    private val receiver: PinGate

    init {
        this.receiver = receiver
    }

    override fun invoke(p1: String): PinGate.Result {
        return receiver.verify(p1)
    }
}
