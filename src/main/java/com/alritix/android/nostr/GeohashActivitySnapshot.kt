/*
 * Holds one read-only snapshot of per-geohash channel activity alongside overall online and
 * active-chat totals.
 */
package com.alritix.android.nostr

data class GeohashActivitySnapshot(
    val channels: List<GeohashChannelActivity>,
    val totalOnline: Int,
    val activeChats: Int
) {
    private val byGeohash: Map<String, GeohashChannelActivity> by lazy {
        // If two channels share a geohash, the later one in the list wins the lookup.
        channels.associateBy { it.geohash }
    }

    fun channel(geohash: String): GeohashChannelActivity? = byGeohash[geohash]

    companion object {
        val EMPTY = GeohashActivitySnapshot(channels = emptyList(), totalOnline = 0, activeChats = 0)
    }
}
