/*
 * Converts between latitude/longitude and geohash strings by bisecting the two ranges in turn,
 * longitude first, taking one bit per split and five bits per base-32 character. encode narrows
 * the ranges towards a point and appends a character after every five choices. center replays a
 * string's bits through the same ranges and returns the midpoint of the final box. Both use BASE32
 * as the digit order, so a character's index is its five-bit value.
 */
package com.alritix.android.nostr

/** Geohash cells: base-32 strings that halve longitude and latitude in turn. */
object Geohash {
    private const val BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"

    fun encode(latitude: Double, longitude: Double, precision: Int): String {
        var latMin = -90.0; var latMax = 90.0
        var lonMin = -180.0; var lonMax = 180.0
        val out = StringBuilder()
        var even = true
        var bits = 0
        var value = 0
        // A precision of zero or less gives an empty string. A value equal to a midpoint takes the
        // upper half. Example: (0.0, 0.0) yields bits 1,1,0,0,0, which is 24, so the first
        // character is 's'.
        while (out.length < precision) {
            if (even) {
                val mid = (lonMin + lonMax) / 2
                if (longitude >= mid) { value = value * 2 + 1; lonMin = mid } else { value *= 2; lonMax = mid }
            } else {
                val mid = (latMin + latMax) / 2
                if (latitude >= mid) { value = value * 2 + 1; latMin = mid } else { value *= 2; latMax = mid }
            }
            even = !even
            if (++bits == 5) {
                out.append(BASE32[value])
                bits = 0
                value = 0
            }
        }
        return out.toString()
    }

    /** The centre of the cell, as (latitude, longitude). */
    fun center(geohash: String): Pair<Double, Double> {
        var latMin = -90.0; var latMax = 90.0
        var lonMin = -180.0; var lonMax = 180.0
        var even = true
        for (c in geohash.lowercase()) {
            val index = BASE32.indexOf(c)
            require(index >= 0) { "Not a geohash: $geohash" }
            // Bits are read most significant first, the same order in which encode packed them.
            for (bit in 4 downTo 0) {
                val on = (index shr bit) and 1 == 1
                if (even) {
                    val mid = (lonMin + lonMax) / 2
                    if (on) lonMin = mid else lonMax = mid
                } else {
                    val mid = (latMin + latMax) / 2
                    if (on) latMin = mid else latMax = mid
                }
                even = !even
            }
        }
        return Pair((latMin + latMax) / 2, (lonMin + lonMax) / 2)
    }
}
