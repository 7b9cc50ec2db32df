/*
 * Bare interfaces and helpers that hold only the members callers use. The one exception is
 * CipherEngine, which asks JCE for a Cipher from the given provider, or from the installed
 * providers when that is null.
 */
package unnamed

import android.content.ClipData
import android.view.ContentInfo
import java.nio.ByteBuffer
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException

/*
 * Stand-ins for the library interfaces TaggedWrapper implements or calls (ContentInfoCompat,
 * CameraX plane proxies, Tink's cipher engine factory, suppliers, checks): just the members called.
 */

/** ContentInfoCompat's view of a platform ContentInfo. */
interface Invalidator {
    fun getClip2(): ClipData
    fun getSource2(): Int
    fun getFlags2(): Int
    fun getContentInfo(): ContentInfo
}

/** A camera image plane. */
interface Holder {
    fun getRowStride2(): Int
    fun getPixelStride2(): Int
    fun getBuffer2(): ByteBuffer
}

/** Tink's engine factory: a JCE engine by algorithm name. */
interface Provider {
    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    fun getSessionKey(str: String): Any?
}

interface EngineSource {
    fun create(algorithm: String, provider: java.security.Provider?): Any
}

/** Makes Cipher engines, from the given JCE provider or the default ones. */
class CipherEngine : EngineSource {
    override fun create(algorithm: String, provider: java.security.Provider?): Any =
        if (provider == null) Cipher.getInstance(algorithm) else Cipher.getInstance(algorithm, provider)
}

interface ValueSource {
    fun get(): Any?
}

interface Supplier : ValueSource

object Failures {
    @JvmStatic
    fun illegalState(): Nothing = throw IllegalStateException()
}

object Arguments {
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalArgumentException(message)
}

object ListUtils {
    @JvmStatic
    fun <T> listOf(element: T): List<T> = java.util.Collections.singletonList(element)
}

object Ranges {
    @JvmStatic
    fun clampFloat(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    @JvmStatic
    fun clampLong(value: Long, min: Long, max: Long): Long = value.coerceIn(min, max)
}

/** A startup initializer. */
open class StartupTask

/** A plain mutable value. */
class ValueHolder {
    @JvmField var value: Any? = null
}

class TextViewHelper(@JvmField val view: android.widget.TextView)

class EditTextHelper(@JvmField val view: android.widget.EditText)

/** Display settings: flags and three sizes. */
data class DisplayOptions(val enabled: Boolean, val width: Int, val height: Int, val density: Int, val scaled: Boolean)
