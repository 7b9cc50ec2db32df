/*
 * Shared helpers: ChaCha20Poly1305 key and template registrations and the mappings between its
 * variants and OutputPrefixType; two suspend animation runners that report how much of a target
 * was left unconsumed; a velocity clamp; and checks that detect Unisoc hardware.
 */
package unnamed

import android.os.Build
import java.security.GeneralSecurityException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Both key managers and both templates are built on the same type URL; only the class and serialization index
 * differ.
 */
public val chaCha20Poly1305Key: mi3 = mi3(ch0::class.java, SerializationIndex(20))

public val chaCha20Poly1305KeyTemplate: ki3 =
    ki3("type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key", SerializationIndex(21))

public val chaCha20Poly1305PublicKey: he2 = he2(yg0::class.java, SerializationIndex(22))

public val chaCha20Poly1305PublicKeyTemplate: fe2 =
    fe2("type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key", SerializationIndex(23))

public suspend fun animateDelta(
    scope: f44, target: Float, state: ul, spec: u11, onStep: (Any?) -> Any?
): ql {
    // Shared with the bd4 step callback and read only after eu5.d returns, so it holds whatever
    // the steps added up.
    val consumedTotal = Ref.FloatRef()
    // Only whether the current value from state.b() is non-zero reaches eu5.d, as a flag.
    val hasVelocity = (state.b() as Number).toFloat() != 0.0f
    eu5.d(state, spec, hasVelocity, bd4(target, consumedTotal, scope, onStep, 0))
    // For example, target 100 with 80 consumed returns 20 as the remainder.
    val remaining = target - consumedTotal.element
    return ql(remaining, state)
}

public fun runAndClamp(animationScope: sl, scrollScope: f44, onConsumed: (Any?) -> Any?, delta: Float) {
    // A cancellation inside the scroll is not rethrown: it stops the animation and counts as zero
    // consumed.
    val consumed: Float = try { scrollScope.a(delta) } catch (e: CancellationException) { animationScope.a(); 0.0f }
    // The consumed amount is always reported first. For example, delta 10 with 9.6 consumed (gap
    // 0.4) keeps animating, while 9 consumed (gap 1) stops it.
    onConsumed.invoke(consumed)
    // stop the animation once the scroll could not take the whole delta
    if (abs(delta - consumed) > 0.5f) animationScope.a()
}

public suspend fun animateTarget(
    scope: f44, target: Float, limit: Float, state: ul, spec: tl, onStep: (Any?) -> Any?
): ql {
    val consumedTotal = Ref.FloatRef()
    // Captured before eu5.e runs, so the final velocity can be clamped against the starting one.
    val initialVelocity = (state.b() as Number).toFloat()
    val hasVelocity = (state.b() as Number).toFloat() != 0.0f
    eu5.e(state, target, spec, hasVelocity, bd4(limit, consumedTotal, scope, onStep, 1))
    // The velocity left after the animation may not overshoot the starting velocity in its own
    // direction.
    val finalVelocity = clampToTarget((state.b() as Number).toFloat(), initialVelocity)
    val remaining = target - consumedTotal.element
    // The returned state is built from state with 0.0f and the clamped velocity.
    return ql(remaining, ed6.b(state, 0.0f, finalVelocity, 29))
}

/**
 * Only overshoot past the target is capped. Value 5 with target 3 gives 3, -5 with -3 gives -3,
 * and -1 with 3 stays -1. A target of 0 always gives 0.
 */
public fun clampToTarget(value: Float, target: Float): Float = when {
    target == 0.0f -> 0.0f
    (if (target > 0.0f) value > target else value < target) -> target
    else -> value
}

/**
 * Case-insensitive, and either the manufacturer or the brand may match.
 */
public fun matchesDevice(name: String): Boolean =
    Build.MANUFACTURER.equals(name, true) || Build.BRAND.equals(name, true)

public fun isUnisocHardware(): Boolean {
    // Build.SOC_MANUFACTURER exists only from API 31, so older devices go straight to the
    // hardware-string checks.
    if (Build.VERSION.SDK_INT >= 31 &&
        "Spreadtrum".equals(Build.SOC_MANUFACTURER, ignoreCase = true)) {
        return true
    }
    // Locale.ROOT keeps the lowercasing independent of the device language.
    val hw = Build.HARDWARE.lowercase(Locale.ROOT)
    if (hi4.n(hw, "ums", false)) return true
    // The "sp" hardware check applies only when the manufacturer or brand is Itel.
    if (matchesDevice("Itel")) {
        val hw2 = Build.HARDWARE.lowercase(Locale.ROOT)
        if (hi4.n(hw2, "sp", false)) return true
    }
    return false
}

/**
 * Any variant other than these three throws GeneralSecurityException instead of being serialized.
 */
public fun toOutputPrefixType(variant: ChaCha20Poly1305Variant): OutputPrefixType = when (variant) {
    ChaCha20Poly1305Variant.TINK -> OutputPrefixType.TINK
    ChaCha20Poly1305Variant.CRUNCHY -> OutputPrefixType.CRUNCHY
    ChaCha20Poly1305Variant.NO_PREFIX -> OutputPrefixType.RAW
    else -> throw GeneralSecurityException("Unable to serialize variant: $variant")
}

/**
 * LEGACY is also read as CRUNCHY, but CRUNCHY is always written back as CRUNCHY, so LEGACY does
 * not round-trip.
 */
public fun toVariant(outputPrefixType: OutputPrefixType): ChaCha20Poly1305Variant = when (outputPrefixType) {
    OutputPrefixType.TINK -> ChaCha20Poly1305Variant.TINK
    OutputPrefixType.CRUNCHY, OutputPrefixType.LEGACY -> ChaCha20Poly1305Variant.CRUNCHY
    OutputPrefixType.RAW -> ChaCha20Poly1305Variant.NO_PREFIX
    else -> throw GeneralSecurityException(
        "Unable to parse OutputPrefixType: $outputPrefixType")
}
