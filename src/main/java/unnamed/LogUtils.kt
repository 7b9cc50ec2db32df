/*
 * Logs a warning whose text concatenates the four parts, with null parts printed as null.
 */
package unnamed

import android.util.Log

object LogUtils {
    @JvmStatic
    fun logConcat(a: String, b: Any?, c: String, d: Any?, tag: String) {
        Log.w(tag, a + b + c + d)
    }
}
