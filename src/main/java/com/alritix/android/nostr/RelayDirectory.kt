/*
 * Ranks known relays by distance from a geohash cell. entries loads the CSV from this class's
 * resource directory once, on first use, and skips blank and # lines. closestRelaysForGeohash
 * takes the cell centre from Geohash.center and sorts the relays by distanceKm from it.
 */
package com.alritix.android.nostr

/** Relays with their places, from relays.csv (url, latitude, longitude) beside this class. */
object RelayDirectory {
    private class Entry(val url: String, val latitude: Double, val longitude: Double)

    private val entries: List<Entry> by lazy {
        val stream = RelayDirectory::class.java.getResourceAsStream("relays.csv") ?: return@lazy emptyList()
        /**
         * Each remaining line needs at least three comma-separated fields; extra fields are
         * ignored, while a missing field or a non-numeric coordinate throws on first use.
         */
        stream.bufferedReader().useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.map { line ->
                val (url, lat, lon) = line.split(",").map { it.trim() }
                Entry(url, lat.toDouble(), lon.toDouble())
            }.toList()
        }
    }

    /** The count relays nearest the geohash cell's centre, nearest first. */
    fun closestRelaysForGeohash(geohash: String, count: Int): List<String> {
        val (lat, lon) = Geohash.center(geohash)
        return entries.sortedBy { distanceKm(lat, lon, it.latitude, it.longitude) }.take(count).map { it.url }
    }

    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2).let { it * it } +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2).let { it * it }
        // Haversine great-circle distance on a sphere of radius 6371 km; min keeps rounding from
        // pushing sqrt(a) above 1, where asin would return NaN.
        return 2 * 6371.0 * Math.asin(Math.min(1.0, Math.sqrt(a)))
    }
}
