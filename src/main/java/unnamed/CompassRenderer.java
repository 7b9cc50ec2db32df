/*
 * Draws an interactive globe in Compose as four stacked full-size canvases: a seeded star field,
 * the globe itself with touch input, a pulsing crosshair and an optional marker overlay. Alongside
 * it are the geometry helpers for that globe. addProjectedPoint turns latitude and longitude into
 * ProjectedPoints with a visibility flag. buildClippedOutline and splitVisibleSegments turn those
 * points into disk outlines or visible runs. clipPolygonEdge and clipSegment cut the results to a
 * rectangle, and fillClippedShape and drawClippedLines paint them. CompassCanvas keeps its caches,
 * paints and shared holders in Compose remembered slots, which it reads in a fixed order on every
 * composition.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.View;

import androidx.compose.ui.input.pointer.PointerInputEventHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlin.ranges.RangesKt;

/**
 * Serves only as a holder for static members: the composable, the geometry helpers and the style
 * constants.
 */
public abstract class CompassRenderer {
    public static final ColorSchemeKeyTokens surfaceColor = ColorSchemeKeyTokens.OnSurface;
    public static final float disabledAlpha = 0.38f;
    /**
     * Disabled, pressed and focused colors all resolve to surfaceColor through this chain, and
     * every alpha is 0.38. Each initializer names the field declared above it, so the declarations
     * must keep this order to compile.
     */
    public static final ColorSchemeKeyTokens disabledColor = surfaceColor;
    public static final float pressedAlpha = 0.38f;
    public static final ColorSchemeKeyTokens pressedColor = disabledColor;
    public static final float focusedAlpha = 0.38f;
    public static final ColorSchemeKeyTokens focusedColor = pressedColor;
    public static final ColorSchemeKeyTokens iconColor = ColorSchemeKeyTokens.OnSurfaceVariant;
    public static final float iconSize = 24f;
    public static final ColorSchemeKeyTokens labelColor = iconColor;
    public static final float badgeSize = 24f;

    /**
     * Composes the globe view. Every cached object comes from composer.rememberedValue and is
     * stored back with updateRememberedValue. These slots are read strictly in sequence, so
     * adding, removing or conditionally skipping one of these blocks would shift which cached
     * object each later read receives.
     */
    public static final void CompassCanvas(Sampler sampler, Marker colors, List land, List lines,
            List cities, Typeface regular, Typeface bold, UiModifier modifier, List channels,
            BubblePalette palette, Function1<Object, Object> onBubbleTap, Function0<Object> onTap, Composer composer,
            int i) {
        // FULL is the starting render quality. empty is the sentinel a remembered slot returns
        // before anything has been stored in it.
        RenderQuality full = RenderQuality.FULL;
        EmptySlot empty = SlotValues.EMPTY;
        composer.startRestartGroup(1552556259);
        int changed = i | (composer.changed(colors) ? 32 : 16) | (composer.changed(land) ? 256 : 128)
                | (composer.changed(lines) ? 2048 : 1024) | (composer.changed(cities) ? 16384 : 8192)
                | (composer.changedInstance(regular) ? 131072 : 65536) | (composer.changedInstance(bold) ? 1048576 : 524288)
                | (composer.changed(channels) ? 67108864 : 33554432) | (composer.changed(palette) ? 536870912 : 268435456);
        // When shouldExecute says no, the whole body is skipped and skipToGroupEnd keeps the
        // previously emitted content.
        if (composer.shouldExecute(changed & 1, (changed & 0x12492493) != 306783378)) {
            View view = (View) composer.consume(AndroidCompositionLocals.LocalView);
            ScreenDensity density = (ScreenDensity) composer.consume(CompositionLocals.LocalDensity);

            // Background stars come from a fixed seed so they stay the same between launches.
            Object cachedStars = composer.rememberedValue();
            if (cachedStars == empty) {
                // The generator's state words are assigned directly and the first 64 outputs are
                // thrown away. Changing any of these numbers or the discard count moves every
                // star.
                XorWowRandom random = new XorWowRandom();
                random.x = 42;
                random.y = 0;
                random.z = 0;
                random.w = 0;
                random.v = -43;
                random.addend = 43008;
                for (int n = 0; n < 64; n++) {
                    random.nextInt();
                }
                ArrayList generated = new ArrayList<>(160);
                // Each star takes two raw floats, then a third scaled by 1.5 and offset by 0.6,
                // then a fourth scaled by 0.55 and offset by 0.15.
                for (int n = 0; n < 160; n++) {
                    generated.add(new Bubble(random.nextFloat(), random.nextFloat(), random.nextFloat() * 1.5F + 0.6F,
                            random.nextFloat() * 0.55F + 0.15F));
                }
                composer.updateRememberedValue(generated);
                cachedStars = generated;
            }
            List stars = (List) cachedStars;

            int landChanged = changed & 0x380;
            // This is set only when the land bits of changed equal 256. Bits ORed in from i can
            // also produce that value.
            int landDirty = landChanged != 256 ? 0 : 1;
            // Finds the largest pointCount across all land series, giving 0 for an empty list. It
            // is recomputed only when land is flagged as changed or the slot is new.
            Object cachedLandPoints = composer.rememberedValue();
            if (landDirty != 0 || cachedLandPoints == empty) {
                Iterator iterator = land.iterator();
                Integer largest;
                if (!iterator.hasNext()) {
                    largest = null;
                } else {
                    largest = ((PointSeries) iterator.next()).pointCount;
                    while (iterator.hasNext()) {
                        Integer candidate = ((PointSeries) iterator.next()).pointCount;
                        if (((Comparable) largest).compareTo((Object) candidate) < 0) {
                            largest = candidate;
                        }
                    }
                }
                cachedLandPoints = largest != null ? largest.intValue() : 0;
                composer.updateRememberedValue(cachedLandPoints);
            }
            int maxLandPoints = ((Number) cachedLandPoints).intValue();
            // composer.changed compares against the count stored last time. The buffer is
            // therefore reallocated only when the largest count differs, not whenever land
            // changes.
            boolean landPointsChanged = composer.changed(maxLandPoints);
            Object cachedLandBuffer = composer.rememberedValue();
            // For a largest series of 500 points the buffer holds 1500 floats. With no land at
            // all, Math.max keeps it at 3 floats rather than zero.
            if (landPointsChanged || cachedLandBuffer == empty) {
                // three floats per point
                cachedLandBuffer = new float[Math.max(1, maxLandPoints) * 3];
                composer.updateRememberedValue(cachedLandBuffer);
            }
            float[] landBuffer = (float[]) cachedLandBuffer;

            int linesChanged = changed & 0x1c00;
            // Same scheme as land: the lines field, isolated by 0x1c00, counts as changed only
            // when it equals 2048.
            int linesDirty = linesChanged != 2048 ? 0 : 1;
            Object cachedLinePoints = composer.rememberedValue();
            if (linesDirty != 0 || cachedLinePoints == empty) {
                Iterator iterator = lines.iterator();
                Integer largest;
                if (!iterator.hasNext()) {
                    largest = null;
                } else {
                    largest = ((PointSeries) iterator.next()).pointCount;
                    while (iterator.hasNext()) {
                        Integer candidate = ((PointSeries) iterator.next()).pointCount;
                        if (((Comparable) largest).compareTo((Object) candidate) < 0) {
                            largest = candidate;
                        }
                    }
                }
                cachedLinePoints = largest != null ? largest.intValue() : 0;
                composer.updateRememberedValue(cachedLinePoints);
            }
            // Largest point count across line series, again 0 when there are none; the line buffer
            // below is sized from it exactly like the land buffer.
            int maxLinePoints = ((Number) cachedLinePoints).intValue();
            boolean linePointsChanged = composer.changed(maxLinePoints);
            Object cachedLineBuffer = composer.rememberedValue();
            if (linePointsChanged || cachedLineBuffer == empty) {
                cachedLineBuffer = new float[Math.max(1, maxLinePoints) * 3];
                composer.updateRememberedValue(cachedLineBuffer);
            }
            float[] lineBuffer = (float[]) cachedLineBuffer;

            Object cachedLabelPaint = composer.rememberedValue();
            if (cachedLabelPaint == empty) {
                // Flag 1 is Paint.ANTI_ALIAS_FLAG. Only anti-aliasing and centered alignment are
                // set here.
                Paint newLabelPaint = new Paint(1);
                cachedLabelPaint = newLabelPaint;
                newLabelPaint.setTextAlign(Paint.Align.CENTER);
                composer.updateRememberedValue(cachedLabelPaint);
            }
            Paint labelPaint = (Paint) cachedLabelPaint;
            Object cachedOutlinePaint = composer.rememberedValue();
            if (cachedOutlinePaint == empty) {
                // Same as the label paint but in stroke style, so text drawn with it shows only an
                // outline.
                Paint newOutlinePaint = new Paint(1);
                cachedOutlinePaint = newOutlinePaint;
                newOutlinePaint.setTextAlign(Paint.Align.CENTER);
                newOutlinePaint.setStyle(Paint.Style.STROKE);
                composer.updateRememberedValue(cachedOutlinePaint);
            }
            Paint outlinePaint = (Paint) cachedOutlinePaint;
            Object cachedBubbleState = composer.rememberedValue();
            if (cachedBubbleState == empty) {
                // A single holder starts with an empty bubble list. The same instance is handed to
                // both the pointer handler and the overlay renderer, so both read and write the
                // same bubbles.
                BubbleStateHolder newBubbleState = new BubbleStateHolder();
                cachedBubbleState = newBubbleState;
                newBubbleState.bubbles = CollectionsKt.emptyList();
                composer.updateRememberedValue(cachedBubbleState);
            }
            BubbleStateHolder bubbleStateHolder = (BubbleStateHolder) cachedBubbleState;
            Object cachedAnimationStore = composer.rememberedValue();
            if (cachedAnimationStore == empty) {
                // The system animator duration scale, defaulting to 1.0, is read once when the
                // store is created. A later change to that setting is not seen while this slot
                // lives.
                float durationScale = Settings.Global.getFloat(view.getContext().getContentResolver(),
                        "animator_duration_scale", 1.0F);
                cachedAnimationStore = new AnimationStore(durationScale);
                composer.updateRememberedValue(cachedAnimationStore);
            }
            AnimationStore animationStore = (AnimationStore) cachedAnimationStore;
            Object cachedMarkerPaint = composer.rememberedValue();
            if (cachedMarkerPaint == empty) {
                // A plain anti-aliased paint, created once and passed to the marker overlay.
                cachedMarkerPaint = new Paint(1);
                composer.updateRememberedValue(cachedMarkerPaint);
            }
            Paint markerPaint = (Paint) cachedMarkerPaint;

            // markerPulse runs from 0 to 1 over 1800 ms and then jumps back to 0. crosshairAlpha
            // below swings between 0.45 and 1 over 1100 ms each way.
            InfiniteFloatState markerPulse = InfiniteTransitions.animateFloat(
                    InfiniteTransitions.rememberInfiniteTransition(0, composer, "markers"), 0.0F, 1.0F,
                    AnimationSpecs.infiniteRepeatable(AnimationSpecs.tween(1800, 6, null), RepeatMode.Restart, 4),
                    "markerPulse", composer, 29112, 0);
            // rememberUpdatedState lets the cached pointer handler call the newest onBubbleTap and
            // onTap without being rebuilt when only the lambdas change.
            SnapshotMutableState latestChange = SnapshotStates.rememberUpdatedState(onBubbleTap, composer);
            SnapshotMutableState latestTick = SnapshotStates.rememberUpdatedState(onTap, composer);
            InfiniteFloatState crosshairAlpha = InfiniteTransitions.animateFloat(
                    InfiniteTransitions.rememberInfiniteTransition(0, composer, "crosshair"), 0.45F, 1.0F,
                    AnimationSpecs.infiniteRepeatable(AnimationSpecs.tween(1100, 6, null), RepeatMode.Reverse, 4),
                    "crosshairAlpha", composer, 29112, 0);

            Object cachedLaunch = composer.rememberedValue();
            if (cachedLaunch == empty) {
                // Created once and launched with sampler as the effect key.
                cachedLaunch = new LaunchedBlock(sampler, null, 16);
                composer.updateRememberedValue(cachedLaunch);
            }
            Effects.LaunchedEffect((Function2<Object, Object, Object>) cachedLaunch, composer, sampler);
            boolean viewChanged = composer.changedInstance(view);
            Object cachedViewLaunch = composer.rememberedValue();
            // Rebuilt whenever a different View instance is seen, and launched with sampler as the
            // key.
            if (viewChanged || cachedViewLaunch == empty) {
                cachedViewLaunch = new ViewLaunchedBlock(sampler, view, null, 9);
                composer.updateRememberedValue(cachedViewLaunch);
            }
            Effects.LaunchedEffect((Function2<Object, Object, Object>) cachedViewLaunch, composer, sampler);

            Object cachedDetailHolder = composer.rememberedValue();
            if (cachedDetailHolder == empty) {
                // The tracker starts at FULL quality with BALANCED as its restoreQuality.
                FrameQualityTracker newDetailHolder = new FrameQualityTracker();
                cachedDetailHolder = newDetailHolder;
                newDetailHolder.quality = full;
                newDetailHolder.restoreQuality = RenderQuality.BALANCED;
                composer.updateRememberedValue(cachedDetailHolder);
            }
            FrameQualityTracker detailHolder = (FrameQualityTracker) cachedDetailHolder;
            Object cachedDetailState = composer.rememberedValue();
            if (cachedDetailState == empty) {
                // Snapshot state starting at FULL. GlobeDraw receives it, and the detail effect
                // below receives it along with the tracker.
                cachedDetailState = SnapshotStates.mutableStateOf(full);
                composer.updateRememberedValue(cachedDetailState);
            }
            SnapshotMutableState detailState = (SnapshotMutableState) cachedDetailState;
            Boolean interacting = sampler.isInteracting();
            boolean detailChanged = composer.changedInstance(detailHolder) | composer.changed(detailState);
            Object cachedDetailEffect = composer.rememberedValue();
            if (detailChanged || cachedDetailEffect == empty) {
                cachedDetailEffect = new SuspendTaskLambda(sampler, detailHolder, detailState, NoCompletion.INSTANCE);
                composer.updateRememberedValue(cachedDetailEffect);
            }
            // Keyed on sampler and the boxed interacting value, so the detail task restarts
            // whenever the interaction status flips.
            Effects.LaunchedEffect(sampler, interacting, (Function2<Object, Object, Object>) cachedDetailEffect, composer);

            // Label sizes of 12.5 sp and 10 sp are converted to pixels with the current density.
            float labelSize = density.toPx(TextUnits.sp(12.5));
            float smallLabelSize = density.toPx(TextUnits.sp(10));

            // A Box with TopStart alignment. Its four fillMaxSize canvases overlap exactly and are
            // drawn in declaration order, so each later layer paints over the earlier ones.
            BoxMeasurePolicy measurePolicy = BoxMeasurePolicies.rememberBoxMeasurePolicy(Alignment.TopStart, false);
            int compositeKeyHash = Long.hashCode(composer.compoundKeyHash);
            LocalValues localMap = composer.currentLocals();
            UiModifier materialized = ComposedModifiers.materializeModifier(composer, modifier);
            NodeFactory nodeFactory = BoxNodeOps.create;
            composer.startReusableNode();
            // inserting is true on the first composition of this node, which is when it must be
            // created. Later compositions reuse the existing node.
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            NodeUpdates.set(BoxNodeOps.setMeasurePolicy, composer, measurePolicy);
            NodeUpdates.set(BoxNodeOps.setLocals, composer, localMap);
            Integer keyHash = compositeKeyHash;
            NodeUpdates.set(BoxNodeOps.setKeyHash, composer, keyHash);
            NodeUpdates.apply(composer, BoxNodeOps.onAttach);
            NodeUpdates.set(BoxNodeOps.setModifier, composer, materialized);
            ModifierBase modifierCompanion = ModifierBase.INSTANCE;

            // Star layer
            UiModifier starLayer = modifierCompanion.fillMaxSize();
            boolean starsChanged = composer.changedInstance(stars);
            int colorsChanged = changed & 0x70;
            // The star draw block is rebuilt when the star list instance, the colors field (equal
            // to 32) or density changes.
            boolean starDrawChanged = starsChanged | colorsChanged == 32 | composer.changed(density);
            Object cachedStarDraw = composer.rememberedValue();
            if (starDrawChanged || cachedStarDraw == empty) {
                cachedStarDraw = new StarFieldDraw(stars, colors, density, 16);
                composer.updateRememberedValue(cachedStarDraw);
            }
            CanvasKt.Canvas(starLayer, (Function1<Object, Object>) cachedStarDraw, composer, 0);

            // Globe layer with touch handling
            UiModifier globeBase = modifierCompanion.fillMaxSize();
            Object cachedLayerBlock = composer.rememberedValue();
            if (cachedLayerBlock == empty) {
                // Created once with the sampler seen on first composition, then applied as the
                // globe's graphics layer block.
                cachedLayerBlock = new LayerBlock(18, sampler);
                composer.updateRememberedValue(cachedLayerBlock);
            }
            UiModifier globeLayer = GraphicsLayerModifiers.graphicsLayer(globeBase,
                    (Function1<Object, Object>) cachedLayerBlock);
            boolean handlerChanged = composer.changed(latestChange) | composer.changedInstance(bubbleStateHolder) | composer.changed(density)
                    | composer.changed(latestTick);
            Object cachedHandler = composer.rememberedValue();
            Object pointerHandler;
            // The handler is reused unless a callback holder, the bubble holder or density
            // changed. pointerInput is keyed on sampler.
            if (!handlerChanged && cachedHandler != empty) {
                pointerHandler = cachedHandler;
            } else {
                pointerHandler = new GlobePointerHandler(sampler, latestChange, bubbleStateHolder, density,
                        latestTick);
                composer.updateRememberedValue(pointerHandler);
            }
            UiModifier globeInput = PointerInputModifiers.pointerInput(globeLayer, sampler,
                    (PointerInputEventHandler) pointerHandler);
            // The globe redraws whenever colors, land, lines or cities are flagged, or a buffer,
            // paint, typeface, label size, density or detailState changes. Cities use the 0xe000
            // field compared with 16384.
            boolean globeChanged = colorsChanged == 32 | composer.changed(detailState) | landChanged == 256
                    | composer.changedInstance(landBuffer) | linesChanged == 2048 | composer.changedInstance(lineBuffer)
                    | (changed & 0xe000) == 16384 | composer.changedInstance(labelPaint) | composer.changedInstance(outlinePaint)
                    | composer.changedInstance(regular) | composer.changed(smallLabelSize) | composer.changed(density)
                    | composer.changedInstance(bold) | composer.changed(labelSize);
            Object cachedGlobeDraw = composer.rememberedValue();
            if (globeChanged || cachedGlobeDraw == empty) {
                cachedGlobeDraw = new GlobeDraw(sampler, colors, land, landBuffer, lines,
                        lineBuffer, cities, labelPaint, outlinePaint, regular, smallLabelSize, density, bold,
                        labelSize, detailState);
                composer.updateRememberedValue(cachedGlobeDraw);
            }
            CanvasKt.Canvas(globeInput, (Function1<Object, Object>) cachedGlobeDraw, composer, 0);

            // Crosshair layer
            UiModifier crosshairLayer = modifierCompanion.fillMaxSize();
            // The crosshair block is rebuilt on a new alpha state, a change in colors, or a change
            // in density.
            boolean crosshairChanged = composer.changed(crosshairAlpha) | colorsChanged == 32 | composer.changed(density);
            Object cachedCrosshairDraw = composer.rememberedValue();
            if (crosshairChanged || cachedCrosshairDraw == empty) {
                CrosshairDraw crosshairDraw = new CrosshairDraw(sampler, colors, density,
                        crosshairAlpha, 4);
                composer.updateRememberedValue(crosshairDraw);
                cachedCrosshairDraw = crosshairDraw;
            }
            CanvasKt.Canvas(crosshairLayer, (Function1<Object, Object>) cachedCrosshairDraw, composer, 0);

            // Marker overlay, only when a palette is given
            if (palette != null) {
                // The two branches use different group keys, so Compose treats the overlay's
                // presence and absence as separate groups.
                composer.startReplaceGroup(149430142);
                UiModifier overlayLayer = modifierCompanion.fillMaxSize();
                // channels occupy the 0xe000000 field and palette the 0x70000000 field. Each
                // counts as changed only at its higher value.
                boolean channelsChanged = (changed & 0xe000000) == 67108864;
                boolean overlayChanged = composer.changed(density) | channelsChanged | composer.changedInstance(bubbleStateHolder)
                        | composer.changedInstance(animationStore) | composer.changed(markerPulse)
                        | (changed & 0x70000000) == 536870912 | composer.changedInstance(markerPaint) | composer.changedInstance(bold)
                        | composer.changedInstance(regular);
                Object cachedOverlayDraw = composer.rememberedValue();
                if (overlayChanged || cachedOverlayDraw == empty) {
                    GeohashBubbleRenderer overlayDraw = new GeohashBubbleRenderer(sampler, channels, density,
                            bubbleStateHolder, animationStore, palette, markerPaint, bold, regular, markerPulse);
                    composer.updateRememberedValue(overlayDraw);
                    cachedOverlayDraw = overlayDraw;
                }
                CanvasKt.Canvas(overlayLayer, (Function1<Object, Object>) cachedOverlayDraw, composer, 0);
                composer.endNode(false);
            } else {
                composer.startReplaceGroup(151270457);
                composer.endNode(false);
            }
            composer.endNode(true);
        } else {
            composer.skipToGroupEnd();
        }
        // A non-null scope gets a restart block carrying the same arguments, so Compose can rerun
        // this function alone.
        ScopeUpdateScope scope = composer.endRestartGroup();
        if (scope != null) {
            scope.block = new CompassRestart(sampler, colors, land, lines, cities, regular,
                    bold, modifier, channels, palette, onBubbleTap, onTap, i);
        }
    }

    /**
     * Scales the projected points onto the disk; hidden points are pushed to the rim and joined by arcs.
     */
    public static final ArrayList buildClippedOutline(ArrayList points, float centerX, float centerY, float radius) {
        // Room is reserved for the input points plus up to 128 arc points.
        ArrayList outline = new ArrayList<>(points.size() + 128);
        int size = points.size();
        Float previousAngle = null;
        Float firstAngle = null;
        int index = 0;
        while (index < size) {
            Object item = points.get(index);
            index++;
            ProjectedPoint point = (ProjectedPoint) item;
            boolean visible = point.visible;
            float x = point.x;
            float y = point.y;
            // A visible point is scaled by radius and shifted to the center. It also clears
            // previousAngle, so no arc is ever drawn across a visible stretch.
            if (visible) {
                Float outX = x * radius + centerX;
                Float outY = y * radius + centerY;
                outline.add(new Pair(outX, outY));
                previousAngle = null;
            } else {
                // A hidden point is projected onto the rim along its direction from the center.
                // With center (200,200), radius 100 and point (0.6,0.8), the length is 1, the rim
                // point is (260,280) and the angle is about 0.927 rad.
                float length = (float) Math.sqrt(y * y + x * x);
                float dirY;
                float dirX;
                // Points within 1e-6 of the center have no usable direction and fall back to
                // (0,-1).
                if (length > 1e-06F) {
                    dirX = x / length;
                    dirY = y / length;
                } else {
                    dirX = 0.0F;
                    dirY = -1.0F;
                }
                float angle = (float) Math.atan2(dirY, dirX);
                // Between two hidden points in a row, an arc along the rim links their angles so
                // the outline hugs the disk edge.
                if (previousAngle != null) {
                    addArc(outline, centerX, radius, centerY, previousAngle.floatValue(), angle);
                }
                if (firstAngle == null) {
                    firstAngle = angle;
                }
                Float rimX = dirX * radius + centerX;
                Float rimY = dirY * radius + centerY;
                outline.add(new Pair(rimX, rimY));
                previousAngle = angle;
            }
        }
        // When the list both starts and ends hidden, one last arc runs from the final hidden angle
        // back to the first, closing the rim part of the outline.
        if (previousAngle != null && firstAngle != null && !points.isEmpty()
                && !((ProjectedPoint) points.get(0)).visible) {
            addArc(outline, centerX, radius, centerY, previousAngle, firstAngle);
        }
        return outline;
    }

    /**
     * Adds only the interior points of the arc. The caller adds the endpoints itself.
     */
    public static final void addArc(ArrayList arrayList, float centerX, float radius, float centerY, float fromAngle,
            float toAngle) {
        // 6.2831855 is 2π. Wrapping keeps the delta within [-π, π], so for example a raw delta of
        // 5 rad becomes about -1.28 rad.
        float anglePt = toAngle - fromAngle;
        // shortest way round
        while (anglePt > Math.PI) {
            anglePt -= 6.2831855F;
        }
        while (anglePt < -Math.PI) {
            anglePt += 6.2831855F;
        }
        // steps is |delta| / 0.04 passed through coerceIn with bounds 1 and 64. For a quarter turn,
        // 1.5708 / 0.04 = 39.27, so steps is 39 and 38 points are added.
        int steps = RangesKt.coerceIn((int) (Math.abs(anglePt) / 0.04F), 1, 64);
        // A delta below 0.08 rad gives steps of 1, so no points are added. At most 63 points are
        // added, because steps is capped at 64.
        for (int step = 1; step < steps; step++) {
            double angle = step * anglePt / steps + fromAngle;
            Float x = (float) Math.cos(angle) * radius + centerX;
            Float y = (float) Math.sin(angle) * radius + centerY;
            arrayList.add(new Pair(x, y));
        }
    }

    /**
     * Splits the points into runs of visible points, ending each run where it crosses the rim.
     */
    public static final List splitVisibleSegments(ArrayList list, boolean closed) {
        // Returns runs of Pairs in unit-disk coordinates, not scaled to the screen. With closed
        // set, the last point acts as the predecessor of the first, so a run can begin at a
        // crossing that wraps around the end of the list.
        if (list.isEmpty()) {
            // An empty list returns CollectionsKt.emptyList() rather than a new list.
            return CollectionsKt.emptyList();
        }
        int size = list.size();
        ArrayList segments = new ArrayList<>();
        ArrayList current = new ArrayList<>();
        ProjectedPoint previous;
        if (closed) {
            previous = (ProjectedPoint) list.get(size - 1);
        } else {
            previous = null;
        }
        int index = 0;
        while (index < size) {
            ProjectedPoint point = (ProjectedPoint) list.get(index);
            boolean visible = point.visible;
            float y = point.y;
            float x = point.x;
            if (visible) {
                // A visible point that starts a run right after a hidden one gets the rim crossing
                // between them first.
                if (current.isEmpty() && previous != null && !previous.visible) {
                    current.add(rimCrossing(previous, point));
                }
                if (!current.isEmpty()) {
                    Pair last = (Pair) CollectionsKt.last(current);
                    float dx = x - ((Number) last.getFirst()).floatValue();
                    float dy = y - ((Number) last.getSecond()).floatValue();
                    // a large jump starts a new segment
                    if (dy * dy + dx * dx > 1.2F) {
                        segments.add(current);
                        current = new ArrayList<>();
                    }
                }
                Float pointX = x;
                Float pointY = y;
                current.add(new Pair(pointX, pointY));
            } else if (!current.isEmpty() && previous != null) {
                current.add(rimCrossing(previous, point));
                segments.add(current);
                current = new ArrayList<>();
            }
            index++;
            previous = point;
        }
        if (!current.isEmpty()) {
            // Applies only to closed input when both end points are visible and an earlier run
            // exists.
            if (closed && !segments.isEmpty() && ((ProjectedPoint) list.get(0)).visible
                    && ((ProjectedPoint) list.get(size - 1)).visible) {
                // the last run continues into the first one
                List joined = CollectionsKt.plus(current, (Iterable) segments.get(0));
                // The joined run replaces the first segment, and current is not added again, so
                // the wrapped run appears exactly once.
                segments.set(0, new ArrayList<>(joined));
                return segments;
            }
            // A closed ring with no breaks that is visible at both ends is closed by repeating its
            // first point. For example, 4 visible points give 5 Pairs.
            if (closed && segments.isEmpty() && ((ProjectedPoint) list.get(0)).visible) {
                size--;
                if (((ProjectedPoint) list.get(size)).visible) {
                    current.add(CollectionsKt.first(current));
                }
            }
            segments.add(current);
        }
        return segments;
    }

    /**
     * Clips a closed polygon against one edge (Sutherland–Hodgman step).
     */
    public static final List clipPolygonEdge(List list, Function1<Object, Object> inside,
            Function2<Object, Object, Object> intersect) {
        // Empty input is returned as the same list instance. Otherwise a new list is built, and it
        // may be empty.
        if (list.isEmpty()) {
            return list;
        }
        ArrayList result = new ArrayList<>();
        // Starting from the last point treats the polygon as closed, so the edge from last to
        // first is clipped too.
        Pair previous = (Pair) CollectionsKt.last(list);
        for (Pair point : (List<Pair>) list) {
            boolean pointInside = (Boolean) inside.invoke(point);
            boolean previousInside = (Boolean) inside.invoke(previous);
            // If both points are inside, the point is kept. Going outside to inside adds the
            // crossing and then the point. Going inside to outside adds only the crossing. Both
            // outside adds nothing.
            if (pointInside) {
                if (!previousInside) {
                    result.add(intersect.invoke(previous, point));
                }
                result.add(point);
            } else if (previousInside) {
                result.add(intersect.invoke(previous, point));
            }
            previous = point;
        }
        return result;
    }

    /**
     * Clips a line segment to the rectangle (Liang–Barsky), or returns null if nothing is left.
     */
    public static final Pair clipSegment(float x0, float y0, float x1, float y1, Rect clip) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        Ref.FloatRef enter = new Ref.FloatRef();
        Ref.FloatRef exit = new Ref.FloatRef();
        // exit.element is set to 1 so the clipped end never goes past (x1, y1).
        exit.element = 1.0F;
        // The four tests keep x between clip.left and clip.right and y between clip.top and clip.bottom. The
        // first failing test returns null. For (0,0)-(10,0) with x in [2, 8], enter becomes 0.2
        // and exit 0.8, giving (2,0)-(8,0).
        if (!clipTest(exit, enter, -dx, x0 - clip.left) || !clipTest(exit, enter, dx, clip.right - x0)
                || !clipTest(exit, enter, -dy, y0 - clip.top) || !clipTest(exit, enter, dy, clip.bottom - y0)) {
            return null;
        }
        Float startX = enter.element * dx + x0;
        Float startY = enter.element * dy + y0;
        Pair start = new Pair(startX, startY);
        Float endX = exit.element * dx + x0;
        Float endY = exit.element * dy + y0;
        Pair end = new Pair(endX, endY);
        return new Pair(start, end);
    }

    /**
     * p is the signed step along the line toward or away from one edge, and q is the start's
     * margin inside that edge. Narrows enter or exit and returns false once the segment is wholly
     * outside.
     */
    public static final boolean clipTest(Ref.FloatRef exit, Ref.FloatRef enter, float p, float q) {
        // A line parallel to the edge is kept only when its start lies inside. For a horizontal
        // line at y 5 with top 0, q is 5 and the test passes. With y -1 it fails and clipSegment
        // returns null.
        if (p == 0.0F) {
            if (q >= 0.0F) {
                return true;
            }
        } else {
            float t = q / p;
            // p below zero means the line enters across this edge. A t above exit leaves nothing;
            // otherwise enter rises to t if t is larger.
            if (p < 0.0F) {
                if (!(t > exit.element)) {
                    if (t > enter.element) {
                        enter.element = t;
                        return true;
                    }
                    return true;
                }
            } else if (!(t < enter.element)) {
                if (t < exit.element) {
                    exit.element = t;
                }
                return true;
            }
        }
        return false;
    }

    public static final void addProjectedPoint(double centerLon, double centerLat, ArrayList list, double lat,
            double lon) {
        // bring the longitude within 180 degrees of the center
        while (lon - centerLon > 180.0) {
            lon -= 360.0;
        }
        while (lon - centerLon < -180.0) {
            lon += 360.0;
        }
        ProjectedPosition position = GlobeProjection.project(lat, lon, centerLat, centerLon);
        // A point counts as visible only when its depth is at least 0.005. Points just at or
        // barely above zero depth are treated as hidden.
        list.add(new ProjectedPoint(position.x, position.y, position.depth >= 0.005F));
    }

    public static final void addClippedLine(Rect clip, AndroidPath path, float x0, float y0, float x1, float y1) {
        Pair segment = clipSegment(x0, y0, x1, y1, clip);
        if (segment == null) {
            return;
        }
        Object endValue = segment.getSecond();
        Pair start = (Pair) segment.getFirst();
        float startX = ((Number) start.getFirst()).floatValue();
        float startY = ((Number) start.getSecond()).floatValue();
        // Each kept piece begins with its own moveTo, so clipped lines never get joined across
        // removed gaps.
        path.internalPath.moveTo(startX, startY);
        Pair end = (Pair) endValue;
        path.lineTo(((Number) end.getFirst()).floatValue(), ((Number) end.getSecond()).floatValue());
    }

    public static final void fillClippedShape(DrawingScope drawScope, ArrayList points, float centerX, float centerY,
            float radius, long color, Rect clip, boolean withDisk, ArrayList outline) {
        if (!points.isEmpty()) {
            // nothing to fill unless at least one point is visible
            int size = points.size();
            int index = 0;
            Object item;
            // Scans for the first visible point and returns without drawing if there is none.
            do {
                if (index >= size) {
                    return;
                }
                item = points.get(index);
                index++;
            } while (!((ProjectedPoint) item).visible);
            List shape;
            // A caller can pass a prebuilt outline to skip recomputing it from the points.
            if (outline == null) {
                shape = buildClippedOutline(points, centerX, centerY, radius);
            } else {
                shape = outline;
            }
            // An outline with fewer than 3 points encloses no area. The same check follows
            // clipping, which can cut a shape down to nothing.
            if (shape.size() < 3) {
                return;
            }
            // Clips against each of the four edge indices in turn, in the order 2, 3, 0, 1. Each
            // pass feeds the next.
            List partlyClipped = clipPolygonEdge(
                    clipPolygonEdge(clipPolygonEdge(shape, new EdgeInside(clip, 2), new EdgeIntersect(clip, 2)),
                            new EdgeInside(clip, 3), new EdgeIntersect(clip, 3)),
                    new EdgeInside(clip, 0), new EdgeIntersect(clip, 0));
            List clipped = clipPolygonEdge(partlyClipped, new EdgeInside(clip, 1), new EdgeIntersect(clip, 1));
            if (clipped.size() < 3) {
                return;
            }
            AndroidPath path = AndroidPaths.Path();
            Path androidPath = path.internalPath;
            // With withDisk set, fill type 1 is set and the full disk is added as a
            // counterclockwise oval in the same path, before the clipped polygon.
            if (withDisk) {
                path.setFillType(1);
                float left = centerX - radius;
                float top = centerY - radius;
                float right = centerX + radius;
                float bottom = centerY + radius;
                RectF bounds = path.rectF;
                // The bounds RectF is created lazily on the path object and reused for later
                // ovals.
                if (bounds == null) {
                    bounds = new RectF();
                    path.rectF = bounds;
                }
                bounds.set(left, top, right, bottom);
                RectF oval = path.rectF;
                androidPath.addOval(oval, AndroidPaths.toPlatformPathDirection(PathDirection.CounterClockwise));
            }
            androidPath.moveTo(((Number) ((Pair) clipped.get(0)).getFirst()).floatValue(),
                    ((Number) ((Pair) clipped.get(0)).getSecond()).floatValue());
            int clippedSize = clipped.size();
            for (int n = 1; n < clippedSize; n++) {
                path.lineTo(((Number) ((Pair) clipped.get(n)).getFirst()).floatValue(),
                        ((Number) ((Pair) clipped.get(n)).getSecond()).floatValue());
            }
            // Closes the polygon and fills the path with the given color.
            androidPath.close();
            DrawingScope.drawPathDefault(drawScope, path, color, null, 60);
        }
    }

    /**
     * Finds where the line from a hidden to a visible point (or back) crosses the unit circle, by bisection.
     */
    public static final Pair rimCrossing(ProjectedPoint from, ProjectedPoint to) {
        float fromY = from.y;
        float toY = to.y;
        float toX = to.x;
        float fromX = from.x;
        float low = 0.0F;
        float high = 1.0F;
        // Fourteen halvings of [0,1] narrow the interval to a width of 1/16384. low moves forward
        // whenever the interpolated point lies inside the unit circle.
        for (int iteration = 0; iteration < 14; iteration++) {
            float mid = (low + high) / 2.0F;
            float x = (toX - fromX) * mid + fromX;
            float y = (toY - fromY) * mid + fromY;
            // From (0,0) to (2,0), the inside test passes for t below 0.5, so the result converges
            // to about (1,0).
            if (y * y + x * x < 1.0F) {
                low = mid;
            } else {
                high = mid;
            }
        }
        float mid = (low + high) / 2.0F;
        Float crossX = (toX - fromX) * mid + fromX;
        Float crossY = (toY - fromY) * mid + fromY;
        return new Pair(crossX, crossY);
    }

    public static final Object runUndispatched(ScopeCoroutine coroutine, boolean rethrowAll, Object receiver,
            Function2<Object, Object, Object> block) {
        try {
            Object result;
            try {
                if (false) {
                    throw (DispatchException) null;
                }
                // Functions that are not BaseContinuationImpl start through
                // startCoroutineUninterceptedOrReturn. Others are invoked directly with the
                // receiver and the coroutine as the continuation.
                if (!(block instanceof BaseContinuationImpl)) {
                    result = Undispatched.startCoroutineUninterceptedOrReturn(block, receiver, coroutine);
                } else {
                    TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2);
                    result = block.invoke(receiver, coroutine);
                }
            } catch (DispatchException dispatchException) {
                Throwable cause;
                // A DispatchException completes the coroutine exceptionally with its cause, and
                // that cause is rethrown to the caller.
                coroutine.completeExceptionally(new CompletedExceptionally(cause = dispatchException.getCause(), false));
                throw cause;
            } catch (Throwable e) {
                // Any other Throwable from the block becomes a CompletedExceptionally result instead of being thrown
                // here, so it passes through coroutine.makeCompletingOnce like a normal result.
                result = new CompletedExceptionally(e, false);
            }
            Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
            // A suspended block returns COROUTINE_SUSPENDED. So does a makeCompletingOnce result equal to JobSupport.COMPLETING_WAITING_CHILDREN.
            if (result != suspended) {
                Object state = coroutine.makeCompletingOnce(result);
                // COMPLETING_WAITING_CHILDREN means children are still running, so
                // COROUTINE_SUSPENDED is returned instead of a result.
                if (state != JobSupport.COMPLETING_WAITING_CHILDREN) {
                    coroutine.afterCompletionUndispatched();
                    if (state instanceof CompletedExceptionally) {
                        if (!rethrowAll) {
                            Throwable cause = ((CompletedExceptionally) state).cause;
                            // a timeout of this very coroutine is not rethrown
                            if (cause instanceof TimeoutCancellationException && ((TimeoutCancellationException) cause).coroutine == coroutine) {
                                // In that timeout case the block's own result is used: its cause
                                // is thrown if it failed, otherwise the value is returned as is.
                                if (result instanceof CompletedExceptionally) {
                                    throw ((CompletedExceptionally) result).cause;
                                }
                                return result;
                            }
                        }
                        throw ((CompletedExceptionally) state).cause;
                    }
                    // A normal completion returns the unboxed final state.
                    result = JobSupport.unboxState(state);
                    return result;
                }
            }
            return suspended;
        } catch (Throwable thrown) {
            // Whatever reaches this point is rethrown unchanged through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    public static final void drawClippedLines(DrawingScope drawScope, List list, float centerX, float centerY, float radius,
            long color, float strokeWidth, Rect clip) {
        // Each line is built into its own path and stroked separately. Lines with fewer than 2
        // points are skipped.
        for (List line : (List<List>) list) {
            if (line.size() >= 2) {
                AndroidPath path = AndroidPaths.Path();
                int size = line.size();
                for (int n = 1; n < size; n++) {
                    int previous = n - 1;
                    // Unit-disk coordinates are scaled by radius and shifted to the center before
                    // clipping, so clip is in screen pixels.
                    Pair segment = clipSegment(((Number) ((Pair) line.get(previous)).getFirst()).floatValue() * radius + centerX,
                            ((Number) ((Pair) line.get(previous)).getSecond()).floatValue() * radius + centerY,
                            ((Number) ((Pair) line.get(n)).getFirst()).floatValue() * radius + centerX,
                            ((Number) ((Pair) line.get(n)).getSecond()).floatValue() * radius + centerY, clip);
                    if (segment != null) {
                        Object endValue = segment.getSecond();
                        Pair start = (Pair) segment.getFirst();
                        float startX = ((Number) start.getFirst()).floatValue();
                        float startY = ((Number) start.getSecond()).floatValue();
                        // Every surviving piece starts a new subpath. Runs cut by the clip
                        // therefore leave gaps instead of bridging lines.
                        path.internalPath.moveTo(startX, startY);
                        Pair end = (Pair) endValue;
                        path.lineTo(((Number) end.getFirst()).floatValue(), ((Number) end.getSecond()).floatValue());
                    }
                }
                // The path is stroked with the given width. An empty path, where every piece was
                // clipped away, is still passed to drawPathDefault.
                DrawingScope.drawPathDefault(drawScope, path, color, new StrokeStyle(strokeWidth, 0.0F, 0, 0, 30), 52);
            }
        }
    }

    /**
     * The erased cast lets checked throwables pass through without being declared. The
     * RuntimeException return type lets callers write throw sneakyThrow(...) even though the
     * method always throws.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
