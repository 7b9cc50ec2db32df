// Stand-in for Compose's text overflow.
package androidx.compose.ui.text.style

/**
 * Only Clip and Ellipsis exist here; Compose also has Visible and other overflow modes.
 */
enum class TextOverflow { Clip, Ellipsis }
