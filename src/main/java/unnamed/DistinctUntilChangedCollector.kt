/*
 * Forwards values to a downstream FlowCollector in one of two ways, fixed by which constructor
 * ran. Both modes share a caller-supplied Ref.ObjectRef with the code that created the collector.
 * Mode 0 keeps the last forwarded value in that ref, and mode 1 keeps the exception that escaped
 * the downstream emit. emit can pause and resume: its position lives in a DistinctEmitFrame or
 * FailureEmitFrame, where label 0 starts the downstream emit and label 1 handles its result after
 * a suspension.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.Ref

/**
 * Mode 0 forwards a value only when it differs from the last one; mode 1 forwards values and
 * records any failure of the downstream collector in [state] before rethrowing it.
 */
class DistinctUntilChangedCollector : FlowCollector {
    @JvmField
    val downstream: FlowCollector
    /**
     * Passed in by the creator and written by emit in both modes, so its element persists across
     * emit calls.
     */
    @JvmField
    val state: Ref.ObjectRef<Any?>
    @JvmField
    val mode: Int

    constructor(distinctFlow: DistinctFlowImpl, ref: Ref.ObjectRef<Any?>, collector: FlowCollector) {
        this.mode = 0
        this.state = ref
        this.downstream = collector
    }

    constructor(collector: FlowCollector, ref: Ref.ObjectRef<Any?>) {
        this.mode = 1
        this.downstream = collector
        this.state = ref
    }

    override fun emit(value: Any?, continuation: Continuation<Any?>): Any? {
        val mode = this.mode
        val ref = this.state
        var unit: Any? = Unit
        val collector = this.downstream
        val suspended = COROUTINE_SUSPENDED
        when (mode) {
            0 -> {
                var frame: DistinctEmitFrame
                l1@ do {
                    // A continuation that is already a frame of this kind with the Int.MIN_VALUE
                    // bit set is a resume of this emit, so the bit is cleared and the frame is
                    // reused with its saved label. Any other continuation, including such a frame
                    // without the bit, gets a fresh frame that wraps it.
                    if (continuation is DistinctEmitFrame) {
                        frame = continuation
                        val label = frame.label
                        if ((label and Int.MIN_VALUE) != 0) {
                            frame.label = label - Int.MIN_VALUE
                            break@l1
                        }
                    }
                    frame = DistinctEmitFrame(this, continuation)
                } while (false)
                val result = frame.result
                val label = frame.label
                if (label != 0) {
                    // Label 1 is a resume after the downstream emit suspended. The value was
                    // already recorded, so only a failure of that emit is left to surface.
                    if (label == 1) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val previous = ref.element
                    // A previous value of FlowSymbols.NULL always lets the value through.
                    // Otherwise == decides whether the value is unchanged.
                    if (previous === FlowSymbols.NULL || previous != value) {
                        // ref is updated before the downstream emit, so it already holds this
                        // value if that emit suspends or throws. Example: emitting 3, 3, 4
                        // forwards 3 and 4 and leaves 4 in ref.
                        ref.element = value
                        frame.label = 1
                        if (collector.emit(value, frame) === suspended) {
                            unit = suspended
                        }
                    }
                }
                return unit
            }
            else -> {
                var frame: FailureEmitFrame
                l2@ do {
                    // Same frame-reuse rule as mode 0, applied to FailureEmitFrame.
                    if (continuation is FailureEmitFrame) {
                        frame = continuation
                        val label = frame.label
                        if ((label and Int.MIN_VALUE) != 0) {
                            frame.label = label - Int.MIN_VALUE
                            break@l2
                        }
                    }
                    frame = FailureEmitFrame(this, continuation)
                } while (false)
                val result = frame.result
                val label = frame.label
                val error: Throwable
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    try {
                        // On resume, a failure of the suspended downstream emit is thrown here and
                        // caught, so it is recorded just like a direct throw.
                        ResultChecks.throwOnFailure(result)
                        return unit
                    } catch (e: Throwable) {
                        error = e
                    }
                } else {
                    // A failure passed in at label 0 is thrown outside the try, so it is not
                    // written to ref.
                    ResultChecks.throwOnFailure(result)
                    try {
                        frame.label = 1
                        if (collector.emit(value, frame) === suspended) {
                            unit = suspended
                        }
                        return unit
                    } catch (e: Throwable) {
                        error = e
                    }
                }
                // The exception is stored before it is rethrown, so whoever holds ref can still
                // see it after it propagates.
                ref.element = error
                throw error
            }
        }
    }
}
