/*
 * Holds the data and state for drawing channel bubbles on a globe. ClusterState collects channels
 * into what becomes a ChannelBubble, and BubbleFrame is one drawn instance of a bubble with
 * animated radius and alpha. ExitingBubble and BubbleAnimation track bubbles fading out and in,
 * and AnimationStore keeps that state across frames. BubbleComparator sets the drawing order, and
 * BubbleMetrics gives size, colour and label.
 */
package unnamed

import com.alritix.android.nostr.GeohashChannelActivity

/** A channel bubble on the globe: where it is, how big, which channels it holds. */
class ChannelBubble(
    val x: Float,
    val y: Float,
    val radius: Float,
    val activities: List<GeohashChannelActivity>,
    val people: Int,
    val messages: Int,
    val lastActiveAt: Long,
    val depth: Float
)

/** A bubble being built: channels merged into the first that lies within reach. */
class ClusterState(val x: Float, val y: Float, val depth: Float, first: GeohashChannelActivity, var radius: Float) {
    val activities = mutableListOf(first)
    var messageCount = first.messages
}

/** One drawn bubble in a frame: its position, animated radius and alpha. */
class BubbleFrame(val bubble: ChannelBubble, val x: Float, val y: Float, val radius: Float, val alpha: Float)

class ExitingBubble(val frame: BubbleFrame, val startedAt: Long)

class BubbleAnimation(var radius: Float, val appearedAt: Long)

/** Far bubbles first, then larger ones, so near and small ones are drawn on top. */
class BubbleComparator(private val kind: Int) : Comparator<BubbleFrame> {
    override fun compare(a: BubbleFrame, b: BubbleFrame): Int {
        val byDepth = a.bubble.depth.compareTo(b.bubble.depth)
        return if (byDepth != 0) byDepth else b.radius.compareTo(a.radius)
    }
}

/** The bubbles last drawn, for taps. */
class BubbleStateHolder {
    @JvmField var bubbles: List<ChannelBubble> = emptyList()
}

/** The bubbles' animation state across frames. */
class AnimationStore(val durationScale: Float) {
    val lastFrames = HashMap<String, BubbleFrame>()
    val exiting = ArrayList<ExitingBubble>()
    val entries = LinkedHashMap<String, BubbleAnimation>()
    var lastFrameNanos = 0L
    var animating = false
}

/** The bubbles' colours, as packed colour values. */
class BubblePalette(
    @JvmField val idleColor: Long,
    @JvmField val quietColor: Long,
    @JvmField val busyColor: Long,
    @JvmField val selectedColor: Long,
    @JvmField val idleTextColor: Long,
    @JvmField val activeTextColor: Long
)

object BubbleMetrics {
    /** The radius in dp: grows with the square root of the people, a merged bubble a little more. */
    @JvmStatic
    fun radiusFor(people: Int, active: Boolean, merged: Boolean): Float {
        // Negative counts count as zero. Example: 16 active people give 7 + 3.2·4 = 19.8 dp, or
        // 21.78 dp when merged; large counts stop at the cap of 30, or 36 when merged.
        val base = (if (active) 7f else 5f) + 3.2f * Math.sqrt(maxOf(0, people).toDouble()).toFloat()
        return minOf(if (merged) 36f else 30f, base * (if (merged) 1.1f else 1f))
    }

    /** Idle, quiet (under 10 messages an hour) or busy. */
    @JvmStatic
    fun colorFor(messages: Int, palette: BubblePalette): Long = when {
        // Example: 0 messages gives idle, 9 gives quiet and 10 gives busy.
        messages == 0 -> palette.idleColor
        messages < 10 -> palette.quietColor
        else -> palette.busyColor
    }

    /** The people count: 999 at most, then thousands as "1k". */
    @JvmStatic
    fun labelFor(people: Int): String = if (people < 1000) people.toString() else "${people / 1000}k"
}
