/*
 * Measures the proof of work on an event id and reads whether such work is required.
 * leadingZeroBits counts zero bits across the hex digits, and validateDifficulty compares that
 * count with a target. PoWPreferenceManager reads the target and the on/off switch from the app's
 * preferences, and reports off when those preferences have not been initialised.
 */
package com.alritix.android.nostr

import unnamed.PreferencesHolder

/** NIP-13: the work of an event is the number of leading zero bits of its id. */
object NostrProofOfWork {
    fun leadingZeroBits(id: String): Int {
        var bits = 0
        for (c in id) {
            val nibble = Character.digit(c, 16)
            if (nibble < 0) return bits
            if (nibble == 0) {
                bits += 4
            } else {
                // numberOfLeadingZeros counts over 32 bits while a nibble fills only the low 4, so
                // 28 is subtracted. Example: "03" gives 4 + 30 - 28 = 6.
                return bits + Integer.numberOfLeadingZeros(nibble) - 28
            }
        }
        return bits
    }

    fun validateDifficulty(event: NostrEvent, difficulty: Int): Boolean = leadingZeroBits(event.id) >= difficulty
}

/** The proof of work asked of geohash chat, from the app's preferences; off unless set. */
object PoWPreferenceManager {
    data class PoWSettings(val enabled: Boolean, val difficulty: Int)

    const val KEY_ENABLED = "pow_enabled"
    const val KEY_DIFFICULTY = "pow_difficulty"

    fun getCurrentSettings(): PoWSettings {
        val prefs = PreferencesHolder.prefs ?: return PoWSettings(false, 0)
        return PoWSettings(prefs.getBoolean(KEY_ENABLED, false), prefs.getInt(KEY_DIFFICULTY, 0))
    }
}
