/*
 * Tracks location-channel work. Requests are numbered through currentRequest, ReverseGeocoder
 * looks a point up away from the main thread, and LocationChannelTask appends the place names it
 * is given to the manager's list. ScheduledTasks posts runnables to the main looper.
 * currentRequest and names are read and written from different threads, hence the volatile field
 * and the copy-on-write list.
 */
package unnamed

import android.location.Address
import android.location.Geocoder
import java.util.Locale

/** The location channels: requests by id, the geocoder, and the place names found. */
class LocationChannelManager(context: android.content.Context) {
    /**
     * The home screen's location listener bumps this for each new fix, and only the request
     * holding the latest value counts as current.
     */
    @Volatile var currentRequest = 0L
    val geocoder = ReverseGeocoder(context)
    val names = java.util.concurrent.CopyOnWriteArrayList<List<String>>()

    /**
     * True only for the newest id: once ids 1 and 2 have been handed out, isRequestCurrent(1) is
     * false.
     */
    fun isRequestCurrent(requestId: Long): Boolean = requestId == currentRequest

    companion object {
        /** The place names of an address, smallest first: locality, sub-admin area, admin area, country. */
        @JvmStatic
        fun addressNames(address: Address): List<String> =
            listOfNotNull(address.subLocality, address.locality, address.subAdminArea, address.adminArea, address.countryName).distinct()
    }
}

class ReverseGeocoder(context: android.content.Context) {
    val geocoder = Geocoder(context, Locale.getDefault())

    @Suppress("DEPRECATION")
    fun reverseGeocode(latitude: Double, longitude: Double, requestId: Long, continuation: Any?): Any? = frameCall(continuation) {
        // getFromLocation blocks, so it runs on the IO dispatcher; it asks for at most one
        // address, and a null result becomes an empty list.
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { geocoder.getFromLocation(latitude, longitude, 1) ?: emptyList<Address>() }
    }
}

/** Posts tasks to the main thread, one pending per id. */
object ScheduledTasks {
    @JvmField val shared = android.os.Handler(android.os.Looper.getMainLooper())

    @JvmStatic
    fun post(id: Long, task: Runnable) {
        // Anything the handler holds under this id as token is removed first. The task is then
        // posted at the current uptime, so it runs as soon as the main looper reaches it.
        shared.removeCallbacksAndMessages(id)
        shared.postAtTime(task, id, android.os.SystemClock.uptimeMillis())
    }
}

/** Kind 1: hands the found place names to the manager. */
class LocationChannelTask(private val kind: Int, private val manager: LocationChannelManager, private val names: List<String>) : Runnable {
    override fun run() {
        // Each run appends one more list of names.
        manager.names.add(names)
    }
}
