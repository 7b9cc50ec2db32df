/*
 * Draws one frame of channel bubbles over a rotated sphere: it projects each channel's latitude
 * and longitude, drops points on the far side or off screen, and merges overlapping points into
 * clusters. The resulting bubbles go to bubbleState and are matched by geohash against
 * animationState entries to advance enter, resize and exit animations. The frames are then sorted
 * and painted with glows, pulse rings, selection rings and a people count label, with alphaState
 * supplying the pulse phase. animationState persists between calls, and its lastFrameNanos,
 * entries, frames and exiting lists are read and rewritten on every draw.
 */
package unnamed

import android.graphics.Paint
import android.graphics.Typeface

import com.alritix.android.nostr.GeohashChannelActivity
import com.alritix.android.nostr.estimateDistinctPeople

class GeohashBubbleRenderer(
    val viewport: Viewport,
    val channels: List<GeohashChannelActivity>,
    val scale: ScreenDensity,
    val bubbleState: BubbleStateHolder,
    val animationState: AnimationStore,
    val palette: BubblePalette,
    val textPaint: Paint,
    val boldTypeface: Typeface?,
    val regularTypeface: Typeface,
    alphaState: AnimatedFloatState
) : ChangeCallback {
    val alphaState: ObservableValue = alphaState

    override fun invoke(o: Any?): Any? {
        val scope = o as DrawingScope
        val bubbles: List<ChannelBubble>
        // A zero or negative viewport size, or no channels, yields no bubbles, but the animation
        // step below still runs, so existing bubbles are moved to the exit list.
        if (!(viewport.size.floatValue() <= 0f) && !channels.isEmpty()) {
            val projection = SphereProjection(viewport.rotationX.doubleValue(), viewport.rotationY.doubleValue())
            // scope.size() packs the width's float bits in the high 32 bits and the height's in
            // the low 32 bits, and halving each gives the centre.
            val centerX = Float.fromBits((scope.size() shr 32).toInt()) / 2f
            val centerY = Float.fromBits((scope.size() and 0xffffffffL).toInt()) / 2f
            val radius = viewport.radius()
            val width = Float.fromBits((scope.size() shr 32).toInt())
            val height = Float.fromBits((scope.size() and 0xffffffffL).toInt())
            val density = scale.density()
            val projected = FloatArray(3)
            // Points up to 17 dp beyond each edge are still kept, so bubbles partly off screen are
            // still drawn.
            val margin = density * 17f
            val clusters = ArrayList<ClusterState>()
            // Project every channel onto the visible hemisphere and merge overlapping ones
            for (activity in channels) {
                val latRad = Math.toRadians(activity.latitude)
                val lngRad = Math.toRadians(activity.longitude)
                // project writes three values into projected; the first two are scaled by radius
                // around the centre and the third is kept as the cluster depth.
                projection.project(
                    floatArrayOf(
                        Math.sin(latRad).toFloat(),
                        Math.cos(latRad).toFloat(),
                        Math.sin(lngRad).toFloat(),
                        Math.cos(lngRad).toFloat()
                    ),
                    0,
                    projected,
                    0
                )
                // A negative third value counts as the far side of the sphere and the channel is
                // skipped.
                if (!(projected[2] < 0f)) {
                    val px = projected[0] * radius + centerX
                    val py = projected[1] * radius + centerY
                    if (!(px < -margin) && !(px > width + margin) && !(py < -margin) && !(py > height + margin)) {
                        val bubbleRadius = BubbleMetrics.radiusFor(activity.people, activity.messages > 0, false) * density
                        // A point joins the first cluster whose centre lies closer than 85% of the
                        // two radii summed plus 1.5 dp; for example, at density 2 with radii 20
                        // and 10 the reach is 3 + 25.5 = 28.5 px.
                        val existing = clusters.firstOrNull { cluster ->
                            val dx = cluster.x - px
                            val dy = cluster.y - py
                            val reach = 1.5f * density + (cluster.radius + bubbleRadius) * 0.85f
                            dy * dy + dx * dx < reach * reach
                        }
                        // A merged cluster keeps the first point's position and depth, while its
                        // radius is recomputed from the distinct people across all its activities
                        // and the summed message count.
                        if (existing != null) {
                            existing.activities.add(activity)
                            existing.messageCount = activity.messages + existing.messageCount
                            existing.radius = BubbleMetrics.radiusFor(
                                estimateDistinctPeople(existing.activities),
                                existing.messageCount > 0,
                                true
                            ) * density
                        } else {
                            clusters.add(ClusterState(px, py, projected[2], activity, bubbleRadius))
                        }
                    }
                }
            }
            bubbles = clusters.map { cluster ->
                ChannelBubble(
                    cluster.x,
                    cluster.y,
                    cluster.radius,
                    cluster.activities,
                    estimateDistinctPeople(cluster.activities),
                    cluster.messageCount,
                    cluster.activities.maxOf { it.lastActiveAt },
                    cluster.depth
                )
            }
        } else {
            bubbles = emptyList()
        }
        bubbleState.bubbles = bubbles

        // Advance enter, resize and exit animations
        val now = System.nanoTime()
        val frames = animationState.lastFrames
        val exiting = animationState.exiting
        val entries = animationState.entries
        val lastFrame = animationState.lastFrameNanos
        // elapsed is zero on the first frame and is clamped to 0..100 ms, so a long pause cannot
        // make the radius jump in one step.
        val elapsed = if (lastFrame == 0L) 0L else (now - lastFrame).coerceIn(0L, 100000000L)
        animationState.lastFrameNanos = now
        val durationScale = animationState.durationScale
        // A duration scale of zero or below turns motion off, so no exit fades are queued and
        // bubbles appear at full size.
        val reducedMotion = durationScale <= 0f
        // Enter lasts 200 ms and exit 150 ms, both in nanoseconds and times the scale; for
        // example, scale 0.5 gives 100 ms and 75 ms.
        val enterDuration = (2E08f * durationScale).toLong()
        val exitDuration = (durationScale * 1.5E08f).toLong()
        // Bubbles are keyed by the geohash of their first activity, and when two bubbles share a
        // key, only the later one is kept.
        val byGeohash = LinkedHashMap<String, ChannelBubble>(bubbles.size)
        for (bubble in bubbles) {
            byGeohash.put(bubble.activities.first().geohash, bubble)
        }
        // Keys are collected before removal so that entries is not changed while its keys are
        // being iterated, and each vanished bubble's last frame starts an exit animation.
        val removed = entries.keys.filter { !byGeohash.containsKey(it) }
        for (key in removed) {
            entries.remove(key)
            val frame = frames.remove(key)
            if (frame != null && !reducedMotion) {
                exiting.add(ExitingBubble(frame, now))
            }
        }
        val frameList = ArrayList<BubbleFrame>(exiting.size + byGeohash.size)
        var animating = false
        for ((key, bubble) in byGeohash) {
            // A bubble seen for the first time gets an entry that starts at its current radius.
            val animation = entries.getOrPut(key) {
                // With motion off the start time lies far in the past
                BubbleAnimation(bubble.radius, if (reducedMotion) -4611686018427387904L else now)
            }
            val progress = if (reducedMotion) {
                1f
            } else {
                val age = now - animation.appearedAt
                // Enter progress is age over enterDuration, clamped to 0..1; for example, 50 ms
                // into a 200 ms enter gives 0.25.
                if (enterDuration <= 0L) 1f else (age.toFloat() / enterDuration).coerceIn(0f, 1f)
            }
            val changed: Boolean
            // While entering, the radius snaps to the target. Once entered, it eases toward the
            // target by the factor 1 - e^(-elapsed/70 ms), so a 16 ms frame closes about 0.2 of
            // the remaining gap.
            if (progress < 1f) {
                animation.radius = bubble.radius
                changed = true
            } else {
                val target = if (reducedMotion) {
                    bubble.radius
                } else {
                    val start = animation.radius
                    (bubble.radius - start) * (1f - Math.exp((-(elapsed / 7E07f)).toDouble()).toFloat()) + start
                }
                animation.radius = target
                // A gap above 0.3 px counts as still animating.
                changed = if (!(Math.abs(target - bubble.radius) > 0.3f)) animating else true
            }
            val remaining = 1f - progress
            // This is a cubic ease-out, so at progress 0.5 the eased value is 1 - 0.125 = 0.875.
            val eased = 1f - remaining * remaining * remaining
            // Depth fade is a smoothstep of depth over 0..0.22, and at depth 0.11 it gives 0.5. At
            // depth fade 0 the bubble shrinks to 55% of its radius and becomes fully transparent.
            val depthFade = (bubble.depth / 0.22f).coerceIn(0f, 1f)
            val depthAlpha = (3f - depthFade * 2f) * (depthFade * depthFade)
            val frame = BubbleFrame(
                bubble,
                bubble.x,
                bubble.y,
                (0.45f * depthAlpha + 0.55f) * ((0.39999998f * eased + 0.6f) * animation.radius),
                eased * depthAlpha
            )
            frames.put(key, frame)
            frameList.add(frame)
            animating = changed
        }
        val exitIterator = exiting.iterator()
        while (exitIterator.hasNext()) {
            val exit = exitIterator.next()
            val age = now - exit.startedAt
            // An exiting bubble shrinks to 70% of its last radius while fading to zero, and is
            // removed once progress reaches 1.
            val progress = if (exitDuration <= 0L) 1f else (age.toFloat() / exitDuration).coerceIn(0f, 1f)
            if (progress >= 1f) {
                exitIterator.remove()
                continue
            }
            val remaining = 1f - progress
            val eased = 1f - remaining * remaining * remaining
            val frame = exit.frame
            frameList.add(
                BubbleFrame(
                    frame.bubble,
                    frame.x,
                    frame.y,
                    (1f - eased * 0.3f) * frame.radius,
                    (1f - eased) * frame.alpha
                )
            )
            animating = true
        }
        animationState.animating = animating

        // Pulse only while some channel had messages in the last three minutes
        val nowSeconds = System.currentTimeMillis() / 1000L
        val hasRecentMessages = bubbles.any { it.messages > 0 && nowSeconds - it.lastActiveAt < 180L }
        // The pulse phase is read from alphaState only when some channel has recent messages;
        // otherwise pulse stays zero.
        var pulse = if (!hasRecentMessages && !animationState.animating) 0f else (alphaState.value as Number).toFloat()
        val selected = viewport.selectedGeohash()
        if (!hasRecentMessages) {
            pulse = 0f
        }
        val typeface = boldTypeface ?: regularTypeface
        val drawDensity = scale.density()
        val canvas = CanvasInterop.nativeCanvas(scope.drawContext().canvas())
        textPaint.typeface = typeface
        textPaint.textAlign = Paint.Align.CENTER
        // Frames are painted in the order BubbleComparator(23) gives, so later frames in the
        // sorted list draw over earlier ones.
        for (frame in frameList.sortedWith(BubbleComparator(23))) {
            val bubble = frame.bubble
            val y = frame.y
            val x = frame.x
            val radius = frame.radius
            // Frames under half a pixel in radius, or at alpha 0.01 or below, are not drawn.
            if (!(radius < 0.5f)) {
                val frameAlpha = frame.alpha
                if (frameAlpha <= 0.01f) {
                    continue
                }
                val alpha = frameAlpha.coerceIn(0f, 1f)
                // Packs x into the high 32 bits and y into the low 32 bits, the same layout that
                // scope.size() is read with above.
                val center = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
                val bubbleRadius = bubble.radius
                val color = BubbleMetrics.colorFor(bubble.messages, palette)
                val isSelected = bubble.activities.any { it.geohash == selected }
                // A bubble with no messages gets a faint glow, a translucent fill and a thin
                // outline; an active one gets a stronger three-stop glow and a solid fill.
                if (bubble.messages == 0) {
                    val glowRadius = 1.8f * radius
                    val glow = GradientBrushes.radialGradient(
                        arrayOf(
                            ColorStop(0f, ColorValue(ColorValue.withAlpha(alpha * 0.22f, color))),
                            ColorStop(1f, ColorValue(ColorValue.GRADIENT_END))
                        ),
                        center,
                        glowRadius,
                        8
                    )
                    scope.drawCircle(glow, glowRadius, center)
                    DrawingScope.drawCircleDefault(scope, ColorValue.withAlpha(alpha * 0.3f, color), radius, center, null, 120)
                    DrawingScope.drawCircleDefault(
                        scope,
                        ColorValue.withAlpha(alpha * 0.85f, color),
                        radius,
                        center,
                        StrokeStyle(drawDensity * 1.2f, 0f, 0, 0, 30),
                        104
                    )
                } else {
                    val glowRadius = 2.3f * radius
                    val glow = GradientBrushes.radialGradient(
                        arrayOf(
                            ColorStop(0f, ColorValue(ColorValue.withAlpha(alpha * 0.45f, color))),
                            ColorStop(0.45f, ColorValue(ColorValue.withAlpha(0.16f * alpha, color))),
                            ColorStop(1f, ColorValue(ColorValue.GRADIENT_END))
                        ),
                        center,
                        glowRadius,
                        8
                    )
                    scope.drawCircle(glow, glowRadius, center)
                    // The pulse ring grows from 1 to 2.1 times the radius as pulse goes from 0 to
                    // 1, while its opacity drops from 0.6 to 0.
                    if (nowSeconds - bubble.lastActiveAt < 180L) {
                        DrawingScope.drawCircleDefault(
                            scope,
                            ColorValue.withAlpha((1f - pulse) * 0.6f * alpha, color),
                            (1.1f * pulse + 1f) * radius,
                            center,
                            StrokeStyle(drawDensity * 1.6f, 0f, 0, 0, 30),
                            104
                        )
                    }
                    // A halo 3 dp wider marks a bubble that merged more than one channel.
                    if (bubble.activities.size > 1) {
                        DrawingScope.drawCircleDefault(
                            scope,
                            ColorValue.withAlpha(0.28f * alpha, color),
                            drawDensity * 3f + radius,
                            center,
                            null,
                            120
                        )
                    }
                    DrawingScope.drawCircleDefault(scope, ColorValue.withAlpha(alpha, color), radius, center, null, 120)
                    DrawingScope.drawCircleDefault(
                        scope,
                        ColorValue.withAlpha(alpha * 0.5f, ColorValue.OUTLINE),
                        radius - drawDensity * 0.5f,
                        center,
                        StrokeStyle(drawDensity * 1.0f, 0f, 0, 0, 30),
                        104
                    )
                }
                // The selection ring is drawn when any activity in the bubble matches the selected
                // geohash.
                if (isSelected) {
                    DrawingScope.drawCircleDefault(
                        scope,
                        ColorValue.withAlpha(alpha, palette.selectedColor),
                        drawDensity * 4.5f + radius,
                        center,
                        StrokeStyle(drawDensity * 2f, 0f, 0, 0, 30),
                        104
                    )
                }
                // Only bubbles large enough get a people count label
                if (bubbleRadius >= drawDensity * 8.5f) {
                    val label = BubbleMetrics.labelFor(bubble.people)
                    val textColor = if (bubble.messages == 0) palette.idleTextColor else palette.activeTextColor
                    textPaint.color = ColorConversions.toArgb(
                        ColorValue.withAlpha(ColorValue.alphaOf(textColor) * alpha, textColor)
                    )
                    // Text size is 95% of the full radius clamped to 9..12.5 dp, times 0.84 for
                    // labels of three or more characters, then scaled by the ratio of drawn radius
                    // to full radius. For example, at density 2 with full radius 20, drawn radius
                    // 10 and label "12", the size is 19 * 0.5 = 9.5 px.
                    textPaint.textSize = radius / bubbleRadius *
                        ((0.95f * bubbleRadius).coerceIn(9f * drawDensity, 12.5f * drawDensity) *
                            (if (label.length >= 3) 0.84f else 1f))
                    // Labels smaller than 2 dp are skipped. The baseline offsets y by half of
                    // ascent plus descent, which centres the text vertically on the bubble.
                    if (!(textPaint.textSize < drawDensity * 2f)) {
                        val descent = textPaint.descent()
                        val baseline = y - (textPaint.ascent() + descent) / 2f
                        canvas.drawText(label, x, baseline, textPaint)
                    }
                }
            }
        }
        return UnitValue.INSTANCE
    }
}
