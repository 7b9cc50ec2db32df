/*
 * Runs one of nine suspend bodies (kinds 0 to 7, plus a final branch reached by kind 8) as a
 * two-argument function built on gl4. invoke casts its first argument to the receiver type that
 * kind expects, and create copies the captured fields into a new instance. invokeSuspend then runs
 * the chosen body on that instance from label 0. Each body sets label before a call that may
 * suspend and returns COROUTINE_SUSPENDED when that call does; the next invokeSuspend resumes at
 * that label with the call's result. $tmp$owner also holds values that must survive a suspension.
 */
package unnamed

import android.location.Address
import android.location.Location
import android.util.Log
import android.view.textclassifier.TextClassifier
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope

/**
 * Several suspend lambda bodies merged into one class; `$tmp$kind` selects which body runs.
 */
class SuspendTaskLambda : gl4, Function2<Any?, Any?, Any?> {
    /**
     * label is the resume point of whichever body runs. 0 means not started, and each body rejects
     * any label it never sets by throwing IllegalStateException.
     */
    @JvmField
    var label: Int = 0
    /**
     * Its type depends on the kind: an sb2 for 0, the device address for 1, a FrameQualityTracker
     * for 2, and so on. Every body casts it back before use.
     */
    @JvmField
    val `$tmp$arg`: Any?
    @JvmField
    val `$tmp$extra`: Any?
    @JvmField
    val `$tmp$kind`: Int
    /**
     * Set by the kind 1, 2 and 7 constructors, and filled by create with the receiver for kinds 4,
     * 5 and 6. Kinds 0, 3 and 8 use it as the slot that carries a value across a suspension.
     */
    @JvmField
    var `$tmp$owner`: Any? = null
    /**
     * A captured time read by most kinds. Kind 2 overwrites it with the current frame's start
     * before each suspension so the value is there on resume. Kind 4 uses it as a request id.
     */
    @JvmField
    var `$tmp$time`: Long = 0L

    /**
     * Kind 1: disconnectedAt is the value the peer's lastSeen is later compared against.
     */
    constructor(
        service: BluetoothMeshService?,
        deviceAddress: String?,
        peerId: String?,
        disconnectedAt: Long,
        completion: Continuation<Any?>
    ) : super(2, completion) {
        this.`$tmp$kind` = 1
        this.`$tmp$owner` = service
        this.`$tmp$arg` = deviceAddress
        this.`$tmp$extra` = peerId
        this.`$tmp$time` = disconnectedAt
    }

    /**
     * Kind 2 captures no time, so $tmp$time starts at 0 and is filled in while frames are sampled.
     */
    constructor(
        monitor: FrameMonitor?,
        tracker: FrameQualityTracker?,
        qualityState: SnapshotMutableState?,
        completion: Continuation<Any?>
    ) : super(2, completion) {
        this.`$tmp$kind` = 2
        this.`$tmp$owner` = monitor
        this.`$tmp$arg` = tracker
        this.`$tmp$extra` = qualityState
    }

    constructor(source: zo4?, time: Long, target: dp4?, event: yo4?, completion: Continuation<Any?>) : super(2, completion) {
        this.`$tmp$kind` = 7
        this.`$tmp$owner` = source
        this.`$tmp$time` = time
        this.`$tmp$arg` = target
        this.`$tmp$extra` = event
    }

    /**
     * Used by kinds 0, 4, 6 and 8, which pass the time between the two values.
     */
    constructor(first: Any?, time: Long, second: Any?, completion: Continuation<Any?>, kind: Int) : super(2, completion) {
        this.`$tmp$kind` = kind
        this.`$tmp$arg` = first
        this.`$tmp$time` = time
        this.`$tmp$extra` = second
    }

    /**
     * Used by kinds 3 and 5, which pass the time last.
     */
    constructor(first: Any?, second: Any?, time: Long, completion: Continuation<Any?>, kind: Int) : super(2, completion) {
        this.`$tmp$kind` = kind
        this.`$tmp$arg` = first
        this.`$tmp$extra` = second
        this.`$tmp$time` = time
    }

    /**
     * Builds a new instance with the same kind and captured values, so every run has its own label
     * and $tmp$owner. value is kept only for kinds 4, 5 and 6, which read it from $tmp$owner as
     * their receiver; the other kinds ignore it.
     */
    override fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> {
        val kind = this.`$tmp$kind`
        val extra = this.`$tmp$extra`
        val arg = this.`$tmp$arg`
        return when (kind) {
            0 -> SuspendTaskLambda(arg as sb2?, this.`$tmp$time`, extra as MutableInteractionSource?, completion, 0)
            1 -> SuspendTaskLambda(
                this.`$tmp$owner` as BluetoothMeshService?,
                arg as String?,
                extra as String?,
                this.`$tmp$time`,
                completion
            )
            2 -> SuspendTaskLambda(
                this.`$tmp$owner` as FrameMonitor?,
                arg as FrameQualityTracker?,
                extra as SnapshotMutableState?,
                completion
            )
            3 -> SuspendTaskLambda(arg as ei2?, extra as AnimationSpec?, this.`$tmp$time`, completion, 3)
            4 -> {
                val task = SuspendTaskLambda(arg as LocationChannelManager?, this.`$tmp$time`, extra as Location?, completion, 4)
                task.`$tmp$owner` = value
                task
            }
            5 -> {
                val task = SuspendTaskLambda(arg as qm3?, extra as CharSequence?, this.`$tmp$time`, completion, 5)
                task.`$tmp$owner` = value
                task
            }
            6 -> {
                val task = SuspendTaskLambda(arg as c54?, this.`$tmp$time`, extra as Ref.FloatRef?, completion, 6)
                task.`$tmp$owner` = value
                task
            }
            7 -> SuspendTaskLambda(this.`$tmp$owner` as zo4?, this.`$tmp$time`, arg as dp4?, extra as yo4?, completion)
            else -> SuspendTaskLambda(arg as SnapshotMutableState?, this.`$tmp$time`, extra as MutableInteractionSource?, completion, 8)
        }
    }

    /**
     * Each call starts a fresh instance at label 0 with Unit as the incoming result, so invoke
     * never advances this instance's own label. The cast picks the receiver type per kind and
     * throws ClassCastException for a value of another type. The return is Unit or
     * COROUTINE_SUSPENDED.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        val unit = Unit
        return when (this.`$tmp$kind`) {
            5 -> (create(value as TextClassifier?, completion as Continuation<Any?>) as SuspendTaskLambda).invokeSuspend(unit)
            6 -> (create(value as a54?, completion as Continuation<Any?>) as SuspendTaskLambda).invokeSuspend(unit)
            else -> (create(value as CoroutineScope?, completion as Continuation<Any?>) as SuspendTaskLambda).invokeSuspend(unit)
        }
    }

    /**
     * result is what the suspended call produced. Every branch passes it to
     * ResultChecks.throwOnFailure, so a failed suspension rethrows inside the body that made the
     * call.
     */
    override fun invokeSuspend(result: Any?): Any? {
        val kind = this.`$tmp$kind`
        var unit: Any? = Unit
        val suspended = COROUTINE_SUSPENDED
        val arg = this.`$tmp$arg`
        val extra = this.`$tmp$extra`
        when (kind) {
            // Awaits arg, then sends a PressInteraction for $tmp$time and afterwards the ReleaseInteraction built from it,
            // always in that order.
            0 -> {
                val interactionSource = extra as MutableInteractionSource
                val state = label
                var release: ReleaseInteraction
                l1@ do {
                    // Label 1 resumes after awaited.L and goes on to the press. Label 2 resumes
                    // after the press was sent and goes on to the release. Label 3 resumes after
                    // the release and finishes.
                    if (state != 0) {
                        if (state != 1) {
                            if (state != 2) {
                                if (state == 3) {
                                    ResultChecks.throwOnFailure(result)
                                    return unit
                                }
                                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                            }
                            // The ReleaseInteraction waits in $tmp$owner across the suspension at label 2, so a
                            // resume can still send it.
                            release = this.`$tmp$owner` as ReleaseInteraction
                            ResultChecks.throwOnFailure(result)
                            break@l1
                        }
                        ResultChecks.throwOnFailure(result)
                    } else {
                        ResultChecks.throwOnFailure(result)
                        val awaited = arg as sb2
                        label = 1
                        if (awaited.L(this) === suspended) {
                            return suspended
                        }
                    }
                    val press = PressInteraction(this.`$tmp$time`)
                    release = ReleaseInteraction(press)
                    this.`$tmp$owner` = release
                    label = 2
                    if (interactionSource.emit(press, this) === suspended) {
                        return suspended
                    }
                } while (false)
                // The slot is cleared before the last emit because release is already held in a
                // local and nothing after label 3 needs it.
                this.`$tmp$owner` = null
                label = 3
                if (interactionSource.emit(release, this) !== suspended) {
                    return unit
                }
                return suspended
            }
            1 -> {
                // After a grace period, drop a disconnected peer that neither reconnected nor was seen again.
                val service = this.`$tmp$owner` as BluetoothMeshService
                val peerManager = service.peerManager
                val connectionManager = service.connectionManager
                val peerId = extra as String
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // label 1 is set before gj5.c(10000L, this). The resume at label 1 only checks
                    // for failure and then goes straight to the check below.
                    label = 1
                    if (gj5.c(10000L, this) === suspended) {
                        return suspended
                    }
                }
                try {
                    // Either direction counts as reconnected: the address is still mapped, or some
                    // address now maps to peerId. Example: a device that comes back under a new
                    // address mapped to peerId is kept.
                    val reconnected = connectionManager.connectionTracker.addressPeerMap.containsKey(arg as String) ||
                        connectionManager.connectionTracker.addressPeerMap.containsValue(peerId)
                    val peerInfo = peerManager.getPeerInfo(peerId)
                    // Missing peer info counts as lastSeen 0. Example: with no mapping and
                    // disconnectedAt 5000, a lastSeen of 4000 removes the peer, while 6000 keeps
                    // it.
                    val seenSinceDisconnect = (peerInfo?.lastSeen ?: 0L) > this.`$tmp$time`
                    if (!reconnected && !seenSinceDisconnect) {
                        Log.i(
                            "BluetoothMeshService",
                            "Peer $peerId did not return after disconnect; removing peer and Noise session"
                        )
                        peerManager.removePeer(peerId, true)
                    }
                } catch (e: Exception) {
                    // Any Exception from the check is only logged; the peer stays and the body
                    // still returns Unit.
                    LogUtils.logConcat("Disconnect grace check failed for ", peerId, ": ", e.message, "BluetoothMeshService")
                }
                return unit
            }
            2 -> {
                // Samples frame times while running and steps the render quality down when frames get slow.
                val monitor = this.`$tmp$owner` as FrameMonitor
                val qualityState = extra as SnapshotMutableState
                val tracker = arg as FrameQualityTracker
                val state = label
                val full = RenderQuality.FULL
                val balanced = RenderQuality.BALANCED
                val fast = RenderQuality.FAST
                var frameStart: Long
                var nextFrame: Any?
                l2@ do {
                    val firstFrame: Any?
                    if (state != 0) {
                        if (state != 1) {
                            if (state == 2) {
                                // Locals do not survive a suspension, so the previous frame's time
                                // comes back from $tmp$time, and the resumed result is the next
                                // frame's time.
                                frameStart = this.`$tmp$time`
                                ResultChecks.throwOnFailure(result)
                                nextFrame = result
                                break@l2
                            }
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        ResultChecks.throwOnFailure(result)
                        firstFrame = result
                    } else {
                        ResultChecks.throwOnFailure(result)
                        // A stopped monitor ends the session. A downgrade during the session
                        // sticks: keepDowngrade is set and the downgraded quality becomes
                        // restoreQuality. Without a downgrade, and unless keepDowngrade is already
                        // set, a session of at least 8 frames averaging under 18.5 raises
                        // restoreQuality to FULL, or only to BALANCED when quality is FAST.
                        // quality itself is reset to FULL in every case.
                        if (!monitor.isRunning()) {
                            if (tracker.measuring) {
                                tracker.measuring = false
                                if (tracker.downgraded) {
                                    tracker.keepDowngrade = true
                                    tracker.restoreQuality = tracker.quality
                                } else if (!tracker.keepDowngrade) {
                                    val count = tracker.sessionFrameCount
                                    // Example: 10 frames summing 150 average 15, so a BALANCED
                                    // session sets restoreQuality to FULL.
                                    if (count >= 8 && tracker.sessionFrameSum / count < 18.5f) {
                                        tracker.restoreQuality = if (tracker.quality != fast) full else balanced
                                    }
                                }
                                tracker.quality = full
                            }
                            qualityState.value = tracker.quality
                            return unit
                        }
                        // A new session clears the window and session totals and starts from
                        // restoreQuality. This is how an upgrade earned by a fast earlier session
                        // takes effect.
                        if (!tracker.measuring) {
                            tracker.measuring = true
                            tracker.downgraded = false
                            tracker.windowFrameSum = 0.0f
                            tracker.windowFrameCount = 0
                            tracker.sessionFrameSum = 0.0f
                            tracker.sessionFrameCount = 0
                            tracker.quality = tracker.restoreQuality
                        }
                        qualityState.value = tracker.quality
                        val frameCallback = cl1(15)
                        label = 1
                        firstFrame = id6.b(context).a(frameCallback, this)
                        if (firstFrame === suspended) {
                            return suspended
                        }
                    }
                    // The first result only sets frameStart, so a duration sample needs two
                    // results.
                    frameStart = (firstFrame as Number).toLong()
                    // Once the monitor stops, the body returns Unit without closing the session.
                    // The session-ending branch above runs only when a run starts at label 0 while
                    // the monitor is stopped.
                    if (!monitor.isRunning()) {
                        return unit
                    }
                    val frameCallback = cl1(15)
                    // Saved because frameStart is a local, and the next frame time arrives after a
                    // suspension.
                    this.`$tmp$time` = frameStart
                    label = 2
                    nextFrame = id6.b(context).a(frameCallback, this)
                    if (nextFrame === suspended) {
                        return suspended
                    }
                } while (false)
                while (true) {
                    val frameTime = (nextFrame as Number).toLong()
                    val frameMs = (frameTime - frameStart) / 1E06f
                    if (tracker.measuring) {
                        // Clamping stops one stall or a zero gap from dominating the averages: a
                        // gap of 80 counts as 50, and a gap of 0.2 counts as 1.
                        val clamped = frameMs.coerceIn(1.0f, 50.0f)
                        tracker.windowFrameSum += clamped
                        val windowSum = tracker.windowFrameSum
                        // The window produces a decision every 8 frames and is then reset, while
                        // the session totals keep growing until the monitor stops.
                        val windowCount = tracker.windowFrameCount + 1
                        tracker.windowFrameCount = windowCount
                        tracker.sessionFrameSum += clamped
                        tracker.sessionFrameCount++
                        if (windowCount >= 8) {
                            val current = tracker.quality
                            val average = windowSum / windowCount
                            // A non-finite average selects FAST; NaN also lands here, because
                            // abs(NaN) <= MAX_VALUE is false. Otherwise the bands depend on the
                            // current quality. FULL drops to BALANCED above 22 and to FAST above
                            // 34. BALANCED drops to FAST above 29. FAST proposes BALANCED only
                            // below 22. Example: a window summing 200 at FULL averages 25 and
                            // moves to BALANCED.
                            val next = if (abs(average) <= Float.MAX_VALUE) {
                                when (current) {
                                    RenderQuality.FULL -> if (average > 34.0f) {
                                        fast
                                    } else if (!(average > 22.0f)) {
                                        full
                                    } else {
                                        balanced
                                    }
                                    RenderQuality.BALANCED -> if (average > 29.0f) {
                                        fast
                                    } else if (average < 18.5f) {
                                        full
                                    } else {
                                        balanced
                                    }
                                    RenderQuality.FAST -> if (!(average < 22.0f)) {
                                        fast
                                    } else {
                                        balanced
                                    }
                                }
                            } else {
                                fast
                            }
                            // Ranks are FULL 2, BALANCED 1 and FAST 0. A proposed rise, such as
                            // FAST to BALANCED, is discarded here and can only arrive through
                            // restoreQuality when the next session starts.
                            val nextRank = when (next) {
                                RenderQuality.FULL -> 2
                                RenderQuality.BALANCED -> 1
                                RenderQuality.FAST -> 0
                            }
                            val currentRank = when (tracker.quality) {
                                RenderQuality.FULL -> 2
                                RenderQuality.BALANCED -> 1
                                RenderQuality.FAST -> 0
                            }
                            // Only downgrades are applied while measuring.
                            if (nextRank < currentRank) {
                                tracker.quality = next
                                tracker.downgraded = true
                            }
                            tracker.windowFrameSum = 0.0f
                            tracker.windowFrameCount = 0
                        }
                    }
                    // Published after every frame, whether or not a session is measuring.
                    qualityState.value = tracker.quality
                    frameStart = frameTime
                    if (!monitor.isRunning()) {
                        return unit
                    }
                    val frameCallback = cl1(15)
                    this.`$tmp$time` = frameStart
                    label = 2
                    nextFrame = id6.b(context).a(frameCallback, this)
                    if (nextFrame === suspended) {
                        return suspended
                    }
                }
            }
            3 -> {
                val time = this.`$tmp$time`
                val owner = arg as ei2
                val animatable = owner.o
                val state = label
                // Labels 0 to 2 are valid. A failure passed in at label 0 is thrown before the
                // try, while failures on resume at 1 or 2 are thrown inside it, so a
                // CancellationException from those is caught.
                if (state != 0 && state != 1 && state != 2) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                if (state == 0) {
                    ResultChecks.throwOnFailure(result)
                }
                try {
                    l4@ do {
                        var spec: AnimationSpec?
                        l6@ do {
                            if (state == 2) {
                                ResultChecks.throwOnFailure(result)
                                break@l4
                            }
                            if (state == 1) {
                                spec = this.`$tmp$owner` as AnimationSpec?
                                ResultChecks.throwOnFailure(result)
                            } else {
                                // animatable.d is read twice. When it reports running, the
                                // animatable.e call and owner.c.invoke are skipped, and execution
                                // goes straight to dk.a with the possibly replaced spec.
                                val running = animatable.d.value as Boolean
                                spec = extra as AnimationSpec?
                                if (running) {
                                    // While running, any spec that is not a TweenAnimationSpec is
                                    // replaced by AnimationSpecDefaults.DEFAULT.
                                    spec = if (spec is TweenAnimationSpec) spec else AnimationSpecDefaults.DEFAULT
                                }
                                if (animatable.d.value as Boolean) {
                                    break@l6
                                }
                                val start = p92(time)
                                // spec is kept in $tmp$owner because the local is lost while
                                // animatable.e suspends; the label-1 branch restores it.
                                this.`$tmp$owner` = spec
                                label = 1
                                if (animatable.e(this, start) === suspended) {
                                    return suspended
                                }
                            }
                            owner.c.invoke()
                        } while (false)
                        // The target is derived from the p92 that animatable.d() returns and from
                        // $tmp$time, after any label-1 step has finished.
                        val target = p92.b((animatable.d() as p92).a, time)
                        val targetOffset = p92(target)
                        val onFrame = di2(owner, target, 0)
                        // The slot is cleared because nothing after label 2 reads spec.
                        this.`$tmp$owner` = null
                        label = 2
                        if (dk.a(animatable, targetOffset, spec, onFrame, this, 4) !== suspended) {
                            break@l4
                        }
                        return suspended
                    } while (false)
                    // Reached when dk.a returns without suspending, or on resume at label 2. After
                    // a caught CancellationException, h and g keep their values.
                    owner.h.value = false
                    owner.g = false
                } catch (e: CancellationException) {
                    // Cancellation simply ends the animation.
                }
                return unit
            }
            4 -> {
                // Reverse-geocodes the location and applies the result only if the request is still current.
                val location = extra as Location
                // Here $tmp$time is the request id passed to isRequestCurrent, reverseGeocode and
                // ScheduledTasks.post.
                val requestId = this.`$tmp$time`
                val manager = arg as LocationChannelManager
                val scope = this.`$tmp$owner` as CoroutineScope?
                val state = label
                if (state != 0 && state != 1) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                if (state == 0) {
                    ResultChecks.throwOnFailure(result)
                }
                try {
                    val geocoded: Any?
                    if (state != 0) {
                        ResultChecks.throwOnFailure(result)
                        geocoded = result
                    } else {
                        // A request that is no longer current at the start is dropped without
                        // calling the geocoder.
                        if (!manager.isRequestCurrent(requestId)) {
                            return unit
                        }
                        val geocoder = manager.geocoder
                        val latitude = location.latitude
                        val longitude = location.longitude
                        // Writing scope back keeps it in $tmp$owner across the suspension, and the
                        // resume reads it again at the top of this branch.
                        this.`$tmp$owner` = scope
                        label = 1
                        geocoded = geocoder.reverseGeocode(latitude, longitude, requestId, this)
                        if (geocoded === suspended) {
                            return suspended
                        }
                    }
                    val addresses = geocoded as List<*>
                    // Both checks run again after the lookup, since the lookup may suspend. A
                    // result is applied only if n23.i(scope) holds and requestId is still current,
                    // and only the first address is used.
                    if (n23.i(scope) && manager.isRequestCurrent(requestId)) {
                        if (!addresses.isEmpty()) {
                            val names = LocationChannelManager.addressNames(addresses[0] as Address)
                            val shared = ScheduledTasks.shared
                            ScheduledTasks.post(requestId, LocationChannelTask(1, manager, names))
                            return unit
                        }
                        Log.w("LocationChannelManager", "No reverse geocoding results")
                    }
                    return unit
                } catch (e: Exception) {
                    // CancellationException is swallowed without logging, while any other
                    // Exception is logged. Both cases end with Unit.
                    if (e !is CancellationException) {
                        Log.e("LocationChannelManager", "Reverse geocoding failed")
                    }
                }
                return unit
            }
            5 -> {
                val state = label
                if (state != 0) {
                    if (state == 1) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    // The TextClassifier receiver that create placed in $tmp$owner is passed,
                    // together with the captured text and time, to classification.a. The resume at
                    // label 1 only checks for failure.
                    val classifier = this.`$tmp$owner` as TextClassifier?
                    val classification = arg as qm3
                    val text = extra as CharSequence?
                    val time = this.`$tmp$time`
                    label = 1
                    if (classification.a(text, time, classifier, this) === suspended) {
                        unit = suspended
                    }
                }
                return unit
            }
            6 -> {
                val scrollState = arg as c54
                val state = label
                if (state != 0) {
                    if (state == 1) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    // scrollState, the captured Ref.FloatRef and the a54 receiver from create go
                    // into the block given to eu5.c. That call starts from the value scrollState.g
                    // returns for $tmp$time.
                    val scope = this.`$tmp$owner` as a54?
                    val target = scrollState.g(this.`$tmp$time`)
                    val position = extra as Ref.FloatRef?
                    val block = j(position, scrollState, scope, 13)
                    label = 1
                    if (eu5.c(target, null, block, this, 12) === suspended) {
                        unit = suspended
                    }
                }
                return unit
            }
            7 -> {
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        if (state == 2) {
                            ResultChecks.throwOnFailure(result)
                            return unit
                        }
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // With no handler, the Offset event is skipped and only target.a runs.
                    val handler = (this.`$tmp$owner` as zo4).s
                    if (handler != null) {
                        val time = this.`$tmp$time`
                        val event = Offset(time)
                        // Label 1 resumes straight into target.a, which runs with the captured yo4
                        // event rather than this Offset.
                        label = 1
                        if (handler.invoke(event, this) === suspended) {
                            return suspended
                        }
                    }
                }
                val target = arg as dp4
                val event = extra as yo4?
                label = 2
                if (target.a(event, this) !== suspended) {
                    return unit
                }
                return suspended
            }
            else -> {
                // Replaces any earlier press. An CancelInteraction for the old press is sent first, then a new
                // PressInteraction for $tmp$time. With a null interaction source, the state is updated without
                // sending anything.
                val interactionSource = extra as MutableInteractionSource?
                val pressState = arg as SnapshotMutableState
                // Label 1 resumes after the cancel was sent, with pressState saved in $tmp$owner.
                // Label 2 resumes after the new press was sent, with that press saved in
                // $tmp$owner.
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        if (state == 2) {
                            val press = this.`$tmp$owner` as PressInteraction?
                            ResultChecks.throwOnFailure(result)
                            pressState.value = press
                            return unit
                        }
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    val holder = this.`$tmp$owner` as SnapshotMutableState
                    ResultChecks.throwOnFailure(result)
                    // The old press is cleared only after its cancel was delivered; the new press
                    // follows below.
                    holder.value = null
                } else {
                    ResultChecks.throwOnFailure(result)
                    val previous = pressState.value as PressInteraction?
                    if (previous != null) {
                        val cancel = CancelInteraction(previous)
                        if (interactionSource != null) {
                            this.`$tmp$owner` = pressState
                            label = 1
                            if (interactionSource.emit(cancel, this) === suspended) {
                                return suspended
                            }
                        }
                        // Reached when the cancel emit did not suspend, or when there is no
                        // interaction source.
                        pressState.value = null
                    }
                }
                val press = PressInteraction(this.`$tmp$time`)
                if (interactionSource != null) {
                    this.`$tmp$owner` = press
                    label = 2
                    if (interactionSource.emit(press, this) === suspended) {
                        return suspended
                    }
                }
                // pressState names the new press only after its emit completes. When that emit
                // suspends, the label-2 branch sets it instead, from $tmp$owner.
                pressState.value = press
                return unit
            }
        }
    }
}
