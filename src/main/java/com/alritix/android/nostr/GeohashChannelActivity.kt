/*
 * Carries one geohash channel's coordinates, activity counts and last-active time as plain values.
 */
package com.alritix.android.nostr

data class GeohashChannelActivity(
    val geohash: String,
    val latitude: Double,
    val longitude: Double,
    val online: Int,
    val chatters: Int,
    val messages: Int,
    val people: Int,
    val lastActiveAt: Long
)
