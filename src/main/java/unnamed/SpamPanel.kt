/*
 * Links the spam settings screen to the limiter's configuration. SpamLimits holds every setting as
 * a whole number: of reads the settings from a RateLimitConfig, and toConfig writes them back,
 * converting units. Slider callbacks call with to change one field, and reset passes DEFAULTS.
 * MethodRef lets a receiver's method serve as a callback, and the rest draws the rows and the
 * lists.
 */
package unnamed

import java.lang.reflect.Method

/** The spam filter panel's colours, packed. */
class SpamSettings(@JvmField val textColor: Long, @JvmField val iconTint: Long)

/**
 * The editable face of ChatRateLimiter's limits: per sender, the message burst and refill, the
 * characters and links a minute, the repeat and copy checks.
 */
data class SpamLimits(
    @JvmField val messageBurst: Int,
    @JvmField val refillSeconds: Int,
    @JvmField val charsPerMinute: Int,
    @JvmField val linksPerMinute: Int,
    @JvmField val repeatsAllowed: Int,
    @JvmField val crossUserCopies: Int,
    @JvmField val crossUserMinChars: Int,
    @JvmField val nearCopyPercent: Int,
    @JvmField val repeatWindowMinutes: Int,
    @JvmField val repeatedCharsPercent: Int,
    @JvmField val repeatedCharsMinLength: Int
) {
    /** The limits with one changed, by the panel's selector. */
    fun with(selector: Int, value: Int): SpamLimits = when (selector) {
        // Selectors do not follow field order: 0 is crossUserMinChars, 4 is messageBurst and 9 is
        // repeatsAllowed. Any other value, negatives included, sets crossUserCopies.
        0 -> copy(crossUserMinChars = value)
        1 -> copy(nearCopyPercent = value)
        2 -> copy(repeatWindowMinutes = value)
        3 -> copy(repeatedCharsPercent = value)
        4 -> copy(messageBurst = value)
        5 -> copy(repeatedCharsMinLength = value)
        6 -> copy(refillSeconds = value)
        7 -> copy(charsPerMinute = value)
        8 -> copy(linksPerMinute = value)
        9 -> copy(repeatsAllowed = value)
        else -> copy(crossUserCopies = value)
    }

    /** The limiter's configuration with these limits, the rest as in base. */
    fun toConfig(base: RateLimitConfig): RateLimitConfig {
        val t = base.throttle
        // Examples of the unit changes: refillSeconds 5 gives a refill of 0.2 a second;
        // charsPerMinute 300 gives a bucket of 300 that refills 5 a second; 80 percent becomes
        // 0.8; 10 minutes become 600000. refillSeconds 0 gives an infinite rate, not an exception.
        // Throttle fields with no slider, and the window and caps, are copied from base.
        return RateLimitConfig(
            TokenBucketParams(messageBurst.toDouble(), 1.0 / refillSeconds),
            TokenBucketParams(charsPerMinute.toDouble(), charsPerMinute / 60.0),
            TokenBucketParams(linksPerMinute.toDouble(), linksPerMinute / 60.0),
            ThrottleSettings(
                repeatedCharsMinLength, repeatedCharsPercent / 100.0, t.minDuplicateCheckLength, nearCopyPercent / 100.0,
                repeatsAllowed, crossUserCopies, t.maxUserFingerprints, t.maxGlobalFingerprints, crossUserMinChars,
                repeatWindowMinutes * 60_000L, t.maxInputLength, t.maxCodePoints, t.maxSpans, t.minSpanLength, t.ngramThreshold
            ),
            base.windowMillis, base.maxUsers, base.maxDecisions
        )
    }

    /**
     * of reverses toConfig up to rounding: a refill of 0.2 gives 5 seconds, 0.8 gives 80 percent,
     * and a window of 90000 gives 1 minute. Characters and links are read from the capacity, which
     * toConfig sets to the per-minute figure. DEFAULTS is computed once, from a new
     * ChatRateLimiter.
     */
    companion object {
        /** The limits of a configuration. */
        @JvmStatic
        fun of(config: RateLimitConfig): SpamLimits = SpamLimits(
            config.messages.capacity.toInt(), Math.round(1.0 / config.messages.refillPerSecond).toInt(),
            config.characters.capacity.toInt(), config.links.capacity.toInt(),
            config.throttle.maxDuplicates, config.throttle.maxCrossUserDuplicates, config.throttle.minCrossUserLength,
            Math.round(config.throttle.similarityThreshold * 100).toInt(), (config.throttle.maxTimeDeltaMillis / 60_000L).toInt(),
            Math.round(config.throttle.repeatedCharRatio * 100).toInt(), config.throttle.minRepeatCheckLength
        )

        /** The limits ChatRateLimiter starts with. */
        @JvmField val DEFAULTS: SpamLimits = of(ChatRateLimiter().config)
    }
}

/** A slider's callback: the limits with the selected one set to the new value, to the change callback. */
class LimitSetter(private val onChange: ChangeCallback, private val limits: StateValue, private val selector: Int) : ChangeCallback {
    /**
     * The limits are read at call time, so each change starts from the latest values; a value that
     * is not an Int makes the cast throw.
     */
    override fun invoke(value: Any?): Any? = onChange.invoke((limits.getValue() as SpamLimits).with(selector, value as Int))
}

/** Kind 2: the reset action, the default limits to the change callback. */
class CallbackLambda(private val kind: Int, private val onChange: ChangeCallback) : TimeSource {
    /**
     * Every call passes the same DEFAULTS instance, whatever the kind.
     */
    override fun invoke(): Any? = onChange.invoke(SpamLimits.DEFAULTS)
}

/** A reference to a one-argument method of a receiver, by name. */
class MethodRef(
    private val arity: Int, private val receiver: Any, private val owner: Class<*>, private val name: String,
    private val signature: String, private val flags: Int, private val index: Int
) : FunctionHandle, ChangeCallback {
    /**
     * Looked up once, among owner's public methods including inherited ones, by name and parameter
     * count only. Among overloads of the same arity the first one found wins, and no match throws
     * NoSuchElementException.
     */
    private val method: Method = owner.methods.first { it.name == name && it.parameterCount == arity }

    override fun invoke(value: Any?): Any? {
        // The method's result is dropped and Unit is returned; an exception the method throws
        // arrives wrapped in InvocationTargetException.
        method.invoke(receiver, value)
        return kotlin.Unit
    }
}

/** The reset button's word. */
object ResetLabel {
    @JvmField val CONTENT = ButtonContent("Reset")
}

object LimitSliders {
    /** A limit: its label and value, and the slider that changes it. */
    @JvmStatic
    fun row(label: String, valueText: String, value: Int, range: StepRange, steps: Int, onChange: ChangeCallback, composer: Composer, changed: Int, defaults: Int) {
        // A vertical column: one horizontal line holding the label, a spacer and the value text,
        // with the slider below, wired straight to onChange.
        composer.node(SpacedLinearLayout::class.java, { SpacedLinearLayout(it) }, { view ->
            view.orientation = android.widget.LinearLayout.VERTICAL
            ReadableNodes.apply(view, ModifierBase.INSTANCE)
        }) {
            composer.node(SpacedLinearLayout::class.java, { SpacedLinearLayout(it) }, { view ->
                view.orientation = android.widget.LinearLayout.HORIZONTAL
                ReadableNodes.apply(view, ModifierBase.INSTANCE)
            }) {
                Labels.text(label, null, 0L, 12, null, TypeFaces.standard, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 0)
                Spacers.space(composer, WeightModifiers.fill())
                Labels.text(valueText, null, 0L, 12, 700, TypeFaces.standard, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 0)
            }
            Sliders.slider(composer, value, range, onChange)
        }
    }
}

object ListsScreen {
    /** Two lists, each item marked when its set holds it, under the text when there is one. */
    @JvmStatic
    fun render(first: List<*>, second: List<*>, firstMarked: Set<*>, secondMarked: Set<*>, text: String?, modifier: UiModifier, composer: Composer, changed: Int) {
        composer.node(SpacedLinearLayout::class.java, { SpacedLinearLayout(it) }, { view ->
            view.orientation = android.widget.LinearLayout.VERTICAL
            ReadableNodes.apply(view, modifier)
        }) {
            // Null or empty text draws no heading.
            if (!text.isNullOrEmpty()) Labels.text(text, null, 0L, 12, null, TypeFaces.standard, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 0)
            // Each list is paired with its own marked set and followed by a spacer of 6, so a
            // spacer also comes after the second list.
            for ((items, marked) in listOf(first to firstMarked, second to secondMarked)) {
                for (item in items) {
                    // Marked items start with a check mark and a space, the others with two
                    // spaces. Membership uses the set's contains, so items must match by equals.
                    Labels.text((if (item in marked) "\u2713 " else "  ") + item, null, 0L, 14, null, TypeFaces.standard, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 0)
                }
                Spacers.space(composer, Paddings.all(ModifierBase.INSTANCE, 6))
            }
        }
    }
}
