/*
 * Emits one value to the owner's collector as a suspending block, choosing the value by caseIndex.
 * invoke builds a fresh copy through create with the given continuation and runs invokeSuspend on
 * that copy. invokeSuspend is a small state machine over label, where 0 means the first run and 1
 * means resumed after emit suspended.
 */
package unnamed

class ChannelCollectCoroutine(
    val owner: CollectorHost,
    val value: Payload,
    continuation: ResumeHandle,
    val caseIndex: Int
) : SuspendBlock(2, continuation), PairCallback {

    var label: Int = 0

    /**
     * Every branch passes on its own index, so the copy keeps this block's caseIndex, except that
     * any index outside 0..2, negatives included, becomes 3.
     */
    override fun create(o: Any?, continuation: ResumeHandle): ResumeHandle {
        return when (caseIndex) {
            0 -> ChannelCollectCoroutine(owner, value, continuation, 0)
            1 -> ChannelCollectCoroutine(owner, value, continuation, 1)
            2 -> ChannelCollectCoroutine(owner, value, continuation, 2)
            else -> ChannelCollectCoroutine(owner, value, continuation, 3)
        }
    }

    override fun invoke(o: Any?, o1: Any?): Any? {
        val scope = o as TaskScope
        val continuation = o1 as ResumeHandle
        return (create(scope, continuation) as ChannelCollectCoroutine).invokeSuspend(UnitValue.INSTANCE)
    }

    override fun invokeSuspend(o: Any?): Any? {
        var result: Any? = UnitValue.INSTANCE
        val suspended = CoroutineSignals.COROUTINE_SUSPENDED
        if (label != 0) {
            if (label == 1) {
                ResultChecks.throwOnFailure(o)
            } else {
                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                result = null
            }
        } else {
            ResultChecks.throwOnFailure(o)
            val collector = owner.collector
            // With no collector nothing is emitted and the block finishes with Unit.
            if (collector != null) {
                // Cases 0 and 1 wrap the payload as an event, case 2 sends it as is
                val emitted: Any? = when (caseIndex) {
                    0, 1 -> PayloadEvent(value)
                    2 -> value
                    else -> PayloadChange(value)
                }
                // label is set before emit so that, if emit suspends and later resumes this block,
                // the label 1 branch only rethrows a failure and returns Unit.
                label = 1
                if (collector.emit(emitted, this) == suspended) {
                    result = suspended
                }
            }
        }
        return result
    }
}
