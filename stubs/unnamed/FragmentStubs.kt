package unnamed

import android.content.Intent
import android.util.Log
import java.util.ArrayDeque

/*
 * Stand-ins for the fragment classes TaggedWrapper's activity-result delivery and pending-action
 * flush use: just the members called.
 */

open class HostedFragment(val who: String) {
    var lastResult: Triple<Int, Int, Intent?>? = null

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Records the result, whereas the AndroidX Fragment's default onActivityResult does
        // nothing.
        lastResult = Triple(requestCode, resultCode, data)
    }
}

class FragmentStore {
    private val fragments = LinkedHashMap<String, HostedFragment>()

    fun add(fragment: HostedFragment) {
        fragments[fragment.who] = fragment
    }

    /**
     * Looks only at fragments added here; AndroidX's lookup by who also searches each fragment's
     * child fragments.
     */
    fun findByWho(who: String): HostedFragment? = fragments[who]
}

class LaunchedRequest(@JvmField val who: String, @JvmField val requestCode: Int)

class ResultRecord(@JvmField val resultCode: Int, @JvmField val data: Intent?)

/** The fragment manager: its fragments, the requests they launched, its pending actions. */
class FragmentHub {
    @JvmField val store = FragmentStore()
    @JvmField val launchedRequests = ArrayDeque<LaunchedRequest>()
    val pendingActions = ArrayDeque<Runnable>()

    fun executePendingActions() {
        while (true) (pendingActions.pollFirst() ?: return).run()
    }
}

class FragmentHostOwner(@JvmField val fragmentManager: FragmentHub)

/** The activity-result callback. */
interface Clearable {
    fun deliverActivityResult(output: Any?)
}

object LogHelper {
    @JvmStatic
    fun warnWithValue(message: String, value: Any?, tag: String) {
        Log.w(tag, message + value)
    }
}
