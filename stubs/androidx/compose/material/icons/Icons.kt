package androidx.compose.material.icons

/** Stand-in for the Material icon sets: each icon is a plain solid shape. */
object Icons {
    object Filled
    object Outlined

    val Default = Filled
}
