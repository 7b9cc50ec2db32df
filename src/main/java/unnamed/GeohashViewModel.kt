/*
 * Supplies the home screen's geohash data: a channel type chosen from a geohash's length,
 * observable monitor state, and the colour and label shown for activity and counts.
 */
package unnamed

import androidx.compose.ui.graphics.Color
import com.alritix.android.nostr.GeohashActivityMonitor
import com.alritix.android.nostr.GeohashActivitySnapshot
import java.util.Locale

/** The kinds of geohash channel, by the length of their geohash. */
enum class GeohashChannelType(val displayName: String, val precision: Int) {
    REGION("Region", 2), PROVINCE("Province", 4), CITY("City", 5), NEIGHBORHOOD("Neighborhood", 6), BLOCK("Block", 7);

    companion object {
        /**
         * Keeps the finest type the length reaches. A 6-character geohash matches REGION through
         * NEIGHBORHOOD and gives NEIGHBORHOOD, while anything shorter than 2, even empty, falls
         * back to REGION.
         */
        fun of(geohash: String): GeohashChannelType = entries.lastOrNull { it.precision <= geohash.length } ?: REGION
    }
}

/** The colours of the live status dot when not live. */
class StatusColors(val connecting: Color, val offline: Color)

object LocalStatusColors {
    val current = StatusColors(connecting = Color(0xFFFFB74D.toInt()), offline = Color(0xFF8FA3BF.toInt()))
}

/** The home screen's state: the monitor's status and snapshot, the selected channel, the count. */
class GeohashViewModel(val quietColor: Color, val busyColor: Color, val idleColor: Color) {
    val status = SnapshotMutableState(GeohashActivityMonitor.Status.CONNECTING)
    val snapshot = SnapshotMutableState(GeohashActivitySnapshot.EMPTY)
    val count = SnapshotMutableState(1)
    val hintHighlighted = SnapshotMutableState(false)
}

/** Idle, quiet (under 10 messages an hour) or busy, in the view model's colours. */
fun activityColor(messages: Int, viewModel: GeohashViewModel): Color = when {
    // Zero or negative counts are treated as idle.
    messages <= 0 -> viewModel.idleColor
    messages < 10 -> viewModel.quietColor
    else -> viewModel.busyColor
}

/** A count as shown: as is under 1000, then 1.2k, 12k, and 1.2M. */
fun formatCount(count: Int): String = when {
    count < 1000 -> count.toString()
    // E.g. 1234 gives 1.2k, and 1000 gives 1.0k, which is trimmed to 1k. From 10000 up, integer
    // division truncates, so 12999 shows as 12k.
    count < 10_000 -> String.format(Locale.ROOT, "%.1fk", count / 1000.0).replace(".0k", "k")
    count < 1_000_000 -> "${count / 1000}k"
    else -> String.format(Locale.ROOT, "%.1fM", count / 1_000_000.0).replace(".0M", "M")
}
