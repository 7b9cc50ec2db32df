package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Mode 0 forwards a value only when it differs from the last one; mode 1 forwards values and
 * records any failure of the downstream collector in [state] before rethrowing it.
 */
class DistinctUntilChangedCollector : xj1 {
    @JvmField
    val downstream: xj1
    @JvmField
    val state: sv3
    @JvmField
    val mode: Int

    constructor(distinctFlow: x71, ref: sv3, collector: xj1) {
        this.mode = 0
        this.state = ref
        this.downstream = collector
    }

    constructor(collector: xj1, ref: sv3) {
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
                var frame: v71
                l1@ do {
                    // A continuation of this frame type with the sign bit of c set marks a resume
                    // of this call. The bit is cleared and the frame reused. Anything else gets a
                    // new frame.
                    if (continuation is v71) {
                        frame = continuation
                        val label = frame.c
                        if ((label and Int.MIN_VALUE) != 0) {
                            frame.c = label - Int.MIN_VALUE
                            break@l1
                        }
                    }
                    frame = v71(this, continuation)
                } while (false)
                val result = frame.a
                val label = frame.c
                if (label != 0) {
                    if (label == 1) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val previous = ref.a
                    // A previous value of ma3.a always lets the value through. Otherwise ra2.b
                    // decides whether the value is unchanged.
                    if (previous === ma3.a || !ra2.b(previous, value)) {
                        // The value is recorded before it is sent, so it counts as the last value
                        // even if the downstream emit fails.
                        ref.a = value
                        frame.c = 1
                        if (collector.emit(value, frame) === suspended) {
                            unit = suspended
                        }
                    }
                }
                return unit
            }
            else -> {
                var frame: hk1
                l2@ do {
                    if (continuation is hk1) {
                        frame = continuation
                        val label = frame.c
                        if ((label and Int.MIN_VALUE) != 0) {
                            frame.c = label - Int.MIN_VALUE
                            break@l2
                        }
                    }
                    frame = hk1(this, continuation)
                } while (false)
                val result = frame.a
                val label = frame.c
                val error: Throwable
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // A failure delivered on resume is caught here too, so both paths record it.
                    try {
                        ResultChecks.throwOnFailure(result)
                        return unit
                    } catch (e: Throwable) {
                        error = e
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    try {
                        frame.c = 1
                        if (collector.emit(value, frame) === suspended) {
                            unit = suspended
                        }
                        return unit
                    } catch (e: Throwable) {
                        error = e
                    }
                }
                // The error is stored in state before it is rethrown. A successful emit never
                // writes state.
                ref.a = error
                throw error
            }
        }
    }
}
