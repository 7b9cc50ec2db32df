/*
 * Builds the pieces of a geohash activity screen from a GeohashActivitySnapshot and a monitor
 * Status. ChannelList filters and sorts the snapshot's channels and renders the busiest ones as
 * ChannelTitleRow entries. ChannelDetailCard shows the selected geohash with either a
 * ChannelStatsRow or a no-activity row. Most pieces share SurfaceCard for surface color, shadow
 * and outline border, and IconCaption for icon-plus-number pairs, while enabledContentColor
 * supplies the dimmed tint used by StatusHeader and HintOverlay. Clicks are passed up through
 * callbacks, and the only mutable state held here is HintOverlay's dismissal flag and
 * LiveStatusIndicator's pulse animation.
 */
package unnamed

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alritix.android.nostr.GeohashActivityMonitor
import com.alritix.android.nostr.GeohashActivitySnapshot
import com.alritix.android.nostr.GeohashChannelActivity
import com.alritix.android.nostr.estimateDistinctPeople
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Fixes the height of the StatusHeader stepper row; the pill's corner radius is half of it (44dp
 * gives 22dp), so the ends are fully round.
 */
val MediaRowHeight = 44.dp

/**
 * Top bar with a circular button on the left and the live status pill on the right. The caller's
 * modifier is extended with fillMaxWidth so the weighted spacer has width to take.
 */
@Composable
fun GeohashPeopleList(
    status: GeohashActivityMonitor.Status,
    snapshot: GeohashActivitySnapshot,
    onLeadingAction: () -> Unit,
    modifier: Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SurfaceCard(shape = CircleShape) {
            IconButton(onClick = onLeadingAction) {
                Icon(Icons.Default.Close, contentDescription = null)
            }
        }
        // weight(1f) absorbs all leftover width, which pushes the status pill to the trailing edge
        // whatever its own width.
        Spacer(modifier = Modifier.weight(1f))
        LiveStatusIndicator(status, snapshot)
    }
}

/**
 * One tappable row per channel: an activity marker, the geohash prefixed with '#', the people
 * count, the message rate when nonzero and a trailing icon. The clip comes before clickable so the
 * ripple follows the 12dp rounded corners, and the padding comes after clickable so the padded
 * area is part of the touch target.
 */
@Composable
fun ChannelTitleRow(
    geohashChannelActivity: GeohashChannelActivity,
    viewModel: GeohashViewModel,
    icon: ImageVector? = null,
    onClick: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A caller-supplied icon (ChannelDetailCard passes the fire icon) replaces the default
        // 10dp dot; both are colored by activityColor from the channel's message count.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = activityColor(geohashChannelActivity.messages, viewModel)
            )
        } else {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(activityColor(geohashChannelActivity.messages, viewModel), CircleShape)
            )
        }
        // weight(1f) lets the geohash take the remaining width and ellipsize on one line, so the
        // counts to its right stay visible.
        Text(
            text = "#${geohashChannelActivity.geohash}",
            modifier = Modifier.weight(1f),
            color = colors.onSurface,
            fontSize = 15.sp,
            fontWeight = tn1.f,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        IconCaption(gg6.d(), formatCount(geohashChannelActivity.people))
        // For zero messages the rate caption is left out entirely, so an idle channel shows only
        // its people count; "/h" is appended after formatting.
        if (geohashChannelActivity.messages > 0) {
            IconCaption(uh6.a(), formatCount(geohashChannelActivity.messages) + "/h")
        }
        Icon(
            imageVector = he6.a(),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.onSurfaceVariant
        )
    }
}

/**
 * Compact form of the title row without the geohash text or trailing icon, used under the selected
 * geohash. mergeDescendants makes the row a single accessibility node that carries the formatted
 * description.
 */
@Composable
fun ChannelStatsRow(
    geohashChannelActivity: GeohashChannelActivity,
    viewModel: GeohashViewModel,
    modifier: Modifier
) {
    // The string resource is formatted with people first and messages second, so its placeholders
    // must follow that order.
    val description = stringResource(
        2131755174,
        geohashChannelActivity.people,
        geohashChannelActivity.messages
    )
    Row(
        modifier = modifier.semantics(mergeDescendants = true) { contentDescription = description },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(activityColor(geohashChannelActivity.messages, viewModel), CircleShape)
        )
        IconCaption(gg6.d(), formatCount(geohashChannelActivity.people))
        if (geohashChannelActivity.messages > 0) {
            IconCaption(uh6.a(), formatCount(geohashChannelActivity.messages) + "/h")
        }
    }
}

/**
 * Header with the channel count, an estimated distinct-people count and an open button, followed
 * by rows for the most active channels.
 */
@Composable
fun ChannelList(
    geohashes: List<String>,
    snapshot: GeohashActivitySnapshot,
    viewModel: GeohashViewModel,
    onSelectChannel: (GeohashChannelActivity) -> Unit,
    onOpenChannel: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    // Only geohashes with known activity, most active first
    val channels = remember(geohashes, snapshot) {
        geohashes
            .mapNotNull { snapshot.channel(it) }
            .sortedByDescending { it.messages }
    }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The channel count and the people estimate both use the filtered list, so a geohash
            // with no snapshot entry counts toward neither.
            IconCaption(Icons.Outlined.Layers, formatCount(channels.size), iconTint = colors.primary)
            Spacer(modifier = Modifier.width(14.dp))
            IconCaption(gg6.d(), formatCount(estimateDistinctPeople(channels)))
            Spacer(modifier = Modifier.weight(1f))
            IconButton(
                onClick = onOpenChannel,
                modifier = Modifier.size(32.dp)
            ) {
                Icon(he6.a(), contentDescription = null, tint = colors.onSurfaceVariant)
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // take(4) caps the rows shown, but the header counts the whole filtered list, so the
        // header can read 6 while only four rows appear.
        for (activity in channels.take(4)) {
            ChannelTitleRow(
                geohashChannelActivity = activity,
                viewModel = viewModel,
                onClick = { onSelectChannel(activity) }
            )
        }
    }
}

/**
 * Action button stacked above a pill stepper showing count. Only the increase button honours
 * enabled, and the decrease button is always clickable; nothing here clamps count, so any bounds
 * are up to the onDecrease and onIncrease handlers.
 */
@Composable
fun StatusHeader(
    count: Int,
    enabled: Boolean,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
    onAction: () -> Unit,
    modifier: Modifier
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        SurfaceCard(shape = CircleShape) {
            IconButton(onClick = onAction) {
                Icon(Icons.Outlined.Layers, contentDescription = null, tint = colors.primary)
            }
        }
        SurfaceCard(shape = RoundedCornerShape(MediaRowHeight / 2.0f)) {
            Row(
                modifier = Modifier.height(MediaRowHeight),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onDecrease) {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, tint = colors.onSurface)
                }
                Text(
                    text = count.toString(),
                    color = colors.onSurface,
                    fontFamily = FontFamily.Monospace
                )
                IconButton(onClick = onIncrease, enabled = enabled) {
                    // The tint follows the same flag, so the arrow dims to 38% alpha together with
                    // the disabled button.
                    Icon(Icons.Default.KeyboardArrowUp, contentDescription = null, tint = enabledContentColor(enabled))
                }
            }
        }
    }
}

/**
 * Shows a small hint icon while visible is true, then hides it for good three seconds after it
 * first enters composition.
 */
@Composable
fun HintOverlay(visible: Boolean, highlighted: Boolean) {
    var dismissed by remember { mutableStateOf(false) }
    // Keyed on Unit, so the timer starts once and does not restart when visible or highlighted
    // change; if the overlay leaves and re-enters composition, both dismissed and the timer start
    // over.
    LaunchedEffect(Unit) {
        delay(3_000)
        dismissed = true
    }
    // Enter and exit both last 240ms, each pairing a fade with a vertical slide offset by half the
    // content's height.
    AnimatedVisibility(
        visible = visible && !dismissed,
        enter = fadeIn(animationSpec = tween(240)) +
            slideInVertically(animationSpec = tween(240)) { it / 2 },
        exit = fadeOut(animationSpec = tween(240)) +
            slideOutVertically(animationSpec = tween(240)) { it / 2 }
    ) {
        SurfaceCard(shape = CircleShape) {
            Icon(
                imageVector = he6.a(),
                contentDescription = null,
                modifier = Modifier.padding(8.dp).size(16.dp),
                tint = enabledContentColor(highlighted)
            )
        }
    }
}

/**
 * Pill showing a connection dot beside the active-chat and total-online counts. The when over
 * status covers all three values, so it needs no else branch.
 */
@Composable
fun LiveStatusIndicator(status: GeohashActivityMonitor.Status, snapshot: GeohashActivitySnapshot) {
    val colors = MaterialTheme.colorScheme
    val statusColors = LocalStatusColors.current
    val isLive = status == GeohashActivityMonitor.Status.LIVE
    val dotColor = when (status) {
        GeohashActivityMonitor.Status.LIVE -> colors.primary
        GeohashActivityMonitor.Status.CONNECTING -> statusColors.connecting
        GeohashActivityMonitor.Status.OFFLINE -> statusColors.offline
    }
    // The transition runs whatever the status, but its alpha is applied only when live; otherwise
    // the dot stays fully opaque. Alpha goes from 0.35 to 1.0 in 900ms and back again, so one full
    // pulse takes 1.8 seconds.
    val transition = rememberInfiniteTransition(label = "liveDot")
    val dotAlpha by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(900, easing = fc1.a),
            repeatMode = RepeatMode.Reverse
        ),
        label = "liveDotAlpha"
    )
    // Formatted with activeChats first and totalOnline second; the card is read as one merged node
    // carrying this description.
    val description = stringResource(2131755188, snapshot.activeChats, snapshot.totalOnline)
    SurfaceCard(
        modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = description },
        shape = CircleShape
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the live dot pulses
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .alpha(if (isLive) dotAlpha else 1.0f)
                    .background(dotColor, CircleShape)
            )
            IconCaption(Icons.Outlined.Layers, formatCount(snapshot.activeChats), iconTint = colors.primary)
            IconCaption(gg6.d(), formatCount(snapshot.totalOnline))
        }
    }
}

/**
 * Header for the selected geohash with its type, its stats or a no-activity line, and an open
 * button. selectedChannel and channel are independent: the first feeds the stats row, and the
 * second, when non-null, adds a tappable row with a fire icon below a divider.
 */
@Composable
fun ChannelDetailCard(
    selectedGeohash: String,
    selectedChannelType: GeohashChannelType,
    platform: String?,
    selectedChannel: GeohashChannelActivity?,
    channel: GeohashChannelActivity?,
    viewModel: GeohashViewModel,
    onOpen: () -> Unit,
    onSelectChannel: (GeohashChannelActivity) -> Unit
) {
    val colors = MaterialTheme.colorScheme
    val statusColors = LocalStatusColors.current
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // An empty geohash shows an ellipsis placeholder, and the same emptiness check
                // disables the open button below.
                Text(
                    text = if (selectedGeohash.isNotEmpty()) "#$selectedGeohash" else "\u2026",
                    color = colors.onSurface,
                    fontSize = 20.sp,
                    fontWeight = tn1.g,
                    fontFamily = FontFamily.Monospace,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Lowercasing with Locale.ROOT keeps the result independent of the device locale.
                // The platform is appended after a middle dot only when non-null: "Ab" with
                // platform "x" gives "ab · x", and with null it gives "ab".
                Text(
                    text = selectedChannelType.displayName.lowercase(Locale.ROOT) + (platform?.let { " \u00b7 $it" } ?: ""),
                    color = colors.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1
                )
                if (selectedChannel != null) {
                    ChannelStatsRow(
                        geohashChannelActivity = selectedChannel,
                        viewModel = viewModel,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                } else {
                    // No activity known for this geohash
                    Row(
                        modifier = Modifier.padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .background(statusColors.offline.copy(alpha = 0.6f), CircleShape)
                        )
                        Text(
                            text = stringResource(2131755350),
                            color = statusColors.offline,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.width(12.dp))
            // A fixed 48dp height with zero horizontal padding keeps the icon-only button compact.
            Button(
                onClick = onOpen,
                modifier = Modifier.height(48.dp),
                enabled = selectedGeohash.isNotEmpty(),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.primary,
                    contentColor = colors.onPrimary
                ),
                contentPadding = PaddingValues(horizontal = 0.dp)
            ) {
                Icon(he6.a(), contentDescription = null)
            }
        }
        // The divider and the extra row appear only for a non-null channel; tapping that row
        // reports the channel through onSelectChannel.
        if (channel != null) {
            HorizontalDivider(
                modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
                color = colors.outline.copy(alpha = 0.5f)
            )
            ChannelTitleRow(
                geohashChannelActivity = channel,
                viewModel = viewModel,
                icon = Icons.Outlined.LocalFireDepartment,
                onClick = { onSelectChannel(channel) }
            )
        }
    }
}

/**
 * 14dp icon beside 13sp monospace text. The color defaults are read from the theme at each call,
 * so callers override only what they need, as the layers caption does with the primary tint.
 */
@Composable
fun IconCaption(
    icon: ImageVector,
    text: String,
    iconTint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    textColor: Color = MaterialTheme.colorScheme.onSurface
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = iconTint
        )
        Text(
            text = text,
            color = textColor,
            fontSize = 13.sp,
            fontWeight = tn1.f,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * Smaller label variant with a primary-tinted icon and muted text; maxLines is 1 with no overflow
 * set, so long text is clipped rather than ellipsized.
 */
@Composable
fun IconLabel(icon: ImageVector, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 1
        )
    }
}

/**
 * Full-width SurfaceCard with 24dp corners around arbitrary content.
 */
@Composable
fun ContentCard(content: @Composable () -> Unit) {
    SurfaceCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp)
    ) {
        content()
    }
}

/**
 * Shared card style: theme surface color, 10dp shadow and a 1dp outline at 55% alpha. The caller's
 * modifier goes on the Surface itself, so semantics or sizing passed in apply to the whole card.
 */
@Composable
fun SurfaceCard(
    modifier: Modifier = Modifier,
    shape: Shape,
    content: @Composable () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = modifier,
        shape = shape,
        color = colors.surface,
        shadowElevation = 10.dp,
        border = BorderStroke(1.dp, colors.outline.copy(alpha = 0.55f)),
        content = content
    )
}

// Fades content out towards the opposite edge of the given alignment
@Composable
fun BoxScope.GradientBackground(alignment: Alignment, color: Color, height: Dp) {
    // Only TopCenter counts as the top case; any other alignment, including TopStart, gets the
    // bottom variant. The top variant fades from the color at 72% alpha down to transparent, and
    // the bottom one fades from transparent up to 78% at the lower edge.
    val gradientColors = if (alignment == Alignment.TopCenter) {
        listOf(color.copy(alpha = 0.72f), Color.Transparent)
    } else {
        listOf(Color.Transparent, color.copy(alpha = 0.78f))
    }

    // align comes from the BoxScope receiver, so this can only be called inside a Box; it draws a
    // full-width strip of the given height at that alignment.
    Box(
        modifier = Modifier
            .align(alignment)
            .fillMaxWidth()
            .height(height)
            .background(Brush.verticalGradient(gradientColors))
    )
}

/**
 * Always returns the theme's onSurface color, at full alpha when enabled and at 38% alpha
 * otherwise.
 */
@Composable
fun enabledContentColor(enabled: Boolean): Color {
    return MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1.0f else 0.38f)
}
