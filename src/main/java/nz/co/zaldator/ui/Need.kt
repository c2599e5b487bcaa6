package nz.co.zaldator.ui

/**
 * One thing the user still needs to do, with a title, an explanation and a named action to take.
 */
internal class Need(
    val title: String,
    val body: String,
    val action: String,
    val onAction: () -> Unit,
)
