package nz.co.zaldator.lists

/** One downloadable list. */
data class ListSource(
    val id: String,
    val title: String,
    val url: String,
    val category: String = id,
    val note: String = "",
)
