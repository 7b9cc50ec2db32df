/*
 * Initialises the shared preferences holder when the process starts, before any activity or
 * service is created.
 */
package unnamed

import android.app.Application

class AlritixApp : Application() {
    override fun onCreate() {
        super.onCreate()
        PreferencesHolder.init(this)
    }
}
