/*
 * Models a Nostr event and subscription filter and converts them to and from org.json objects.
 * computeId rebuilds the canonical serialization with jsonString, hashes it with SHA-256 and
 * hex-encodes it with toHex, so a receiver can compare the result with the id it was sent.
 * fromJson reads an event from the wire and toJson writes one back. hexToBytes reverses toHex for
 * hex of even length.
 */
package com.alritix.android.nostr

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** A Nostr event (NIP-01). createdAt is in seconds. */
data class NostrEvent(
    val id: String,
    val pubkey: String,
    val createdAt: Long,
    val kind: Int,
    val tags: List<List<String>>,
    val content: String,
    val sig: String
) {
    /** The NIP-01 id: SHA-256 of [0, pubkey, created_at, kind, tags, content], in hex. */
    fun computeId(): String {
        // Built by hand with jsonString rather than JSONArray, so the text has no spaces and only
        // the NIP-01 escapes; any other escaping would change the hash.
        val tagsJson = tags.joinToString(",", "[", "]") { tag -> tag.joinToString(",", "[", "]") { jsonString(it) } }
        val serialized = "[0,${jsonString(pubkey)},$createdAt,$kind,$tagsJson,${jsonString(content)}]"
        // Kotlin's toByteArray encodes as UTF-8 by default, which is the encoding the id is hashed
        // over.
        return MessageDigest.getInstance("SHA-256").digest(serialized.toByteArray()).toHex()
    }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("pubkey", pubkey)
        .put("created_at", createdAt)
        .put("kind", kind)
        .put("tags", JSONArray(tags.map { JSONArray(it) }))
        .put("content", content)
        .put("sig", sig)

    companion object {
        fun fromJson(json: JSONObject): NostrEvent {
            // A missing tags array reads as no tags; every other field is required, and the
            // getters throw JSONException when one is absent.
            val tagsJson = json.optJSONArray("tags") ?: JSONArray()
            val tags = (0 until tagsJson.length()).map { i ->
                val tag = tagsJson.getJSONArray(i)
                (0 until tag.length()).map { tag.getString(it) }
            }
            return NostrEvent(
                json.getString("id"), json.getString("pubkey"), json.getLong("created_at"),
                json.getInt("kind"), tags, json.getString("content"), json.getString("sig")
            )
        }

        /** A JSON string with the NIP-01 escapes: quote, backslash and the control characters. */
        fun jsonString(s: String): String {
            val out = StringBuilder("\"")
            for (c in s) {
                // Control characters without a short escape are written as backslash-u with four
                // lowercase hex digits; for example, code 1 becomes 0001 after the u.
                when (c) {
                    '"' -> out.append("\\\"")
                    '\\' -> out.append("\\\\")
                    '\n' -> out.append("\\n")
                    '\r' -> out.append("\\r")
                    '\t' -> out.append("\\t")
                    '\b' -> out.append("\\b")
                    '\u000c' -> out.append("\\f")
                    else -> if (c < ' ') out.append(String.format("\\u%04x", c.code)) else out.append(c)
                }
            }
            return out.append('"').toString()
        }
    }
}

/**
 * Each byte becomes two lowercase hex digits; the formatter prints a negative byte as its unsigned
 * value, so -1 gives ff.
 */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/**
 * Reads two hex digits per byte; an odd final digit is ignored, and a pair that is not hex throws
 * NumberFormatException. Example: "0aff" gives 10 and -1.
 */
fun String.hexToBytes(): ByteArray = ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }

/** A NIP-01 subscription filter. since is in seconds. */
data class NostrFilter(
    val kinds: List<Int>? = null,
    val since: Int? = null,
    val limit: Int? = null
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        // Null fields are left out of the JSON rather than written as null, so an empty filter
        // serialises as {}.
        kinds?.let { json.put("kinds", JSONArray(it)) }
        since?.let { json.put("since", it) }
        limit?.let { json.put("limit", it) }
        return json
    }
}
