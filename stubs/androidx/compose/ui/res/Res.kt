// Stand-in for Compose's resource reading.
package androidx.compose.ui.res

/** The string resource, formatted with the arguments. */
fun stringResource(id: Int, vararg args: Any): String = unnamed.currentComposer().context.getString(id, *args)
