package nz.co.zaldator.ui

/** How high the flag flies. */
enum class FlagHeight(val lift: Float) {
    /**
     * lift runs from 1 at full height down to 0 when lowered.
     */
    UP(1f),
    HALF(0.5f),
    DOWN(0f),
}
