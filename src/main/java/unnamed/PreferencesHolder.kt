/*
 * Keeps one shared preferences store, and wraps the platform's permission check as a static call.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

/** The app's preferences, opened when the app starts. */
object PreferencesHolder {
    /**
     * prefs stays null until init runs, so readers must call init first or handle null.
     */
    @JvmField
    var prefs: SharedPreferences? = null

    @JvmStatic
    fun init(context: Context) {
        prefs = context.getSharedPreferences("alritix_prefs", Context.MODE_PRIVATE)
    }
}

object PermissionHelper {
    @JvmStatic
    fun checkPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
