package com.alritix.android.nostr

import java.io.Closeable
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the Nostr relays, which are servers out of reach: one small relay on loopback. It
 * keeps the EVENTs it is sent (or given to publish), answers REQ with the stored events that match
 * the NIP-01 filter rules, then EOSE, then new matching events as they come; CLOSE ends a
 * subscription. Every path is a relay URL under it (see NostrRelayManager.resolve); they share one
 * store.
 */
class LocalRelay : Closeable {
    private val server = MockWebServer()
    val events = CopyOnWriteArrayList<NostrEvent>()
    private val subscriptions = ConcurrentHashMap<WebSocket, MutableMap<String, JSONArray>>()
    val requestedPaths: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Starts on loopback (port 0 picks one) and gives the URL to set as alritix.relay.url. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requestedPaths.add(request.url.encodedPath)
                return MockResponse.Builder().webSocketUpgrade(Listener()).build()
            }
        }
        server.start(InetAddress.getLoopbackAddress(), port)
        return "ws://127.0.0.1:${server.port}"
    }

    /** Stores the event and sends it to every open subscription it matches. */
    fun publish(event: NostrEvent) {
        if (events.any { it.id == event.id }) return
        // Every kind is stored as is: no replaceable event takes the place of an older one and no
        // ephemeral event is dropped, as NIP-01 requires.
        events.add(event)
        for ((socket, subs) in subscriptions) {
            for ((id, filters) in subs) {
                if (matchesAny(filters, event)) socket.send(JSONArray().put("EVENT").put(id).put(event.toJson()).toString())
            }
        }
    }

    fun openSubscriptions(): Int = subscriptions.values.sumOf { it.size }

    override fun close() = server.close()

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            subscriptions[webSocket] = ConcurrentHashMap()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONArray(text)
            when (message.getString(0)) {
                "EVENT" -> {
                    // The event is stored and acknowledged with true without any check of its id
                    // or signature, both of which a NIP-01 relay verifies.
                    val event = NostrEvent.fromJson(message.getJSONObject(1))
                    publish(event)
                    webSocket.send(JSONArray().put("OK").put(event.id).put(true).put("").toString())
                }
                "REQ" -> {
                    val id = message.getString(1)
                    val filters = JSONArray()
                    for (i in 2 until message.length()) filters.put(message.getJSONObject(i))
                    for (i in 0 until filters.length()) {
                        val filter = filters.getJSONObject(i)
                        var found = events.filter { matches(filter, it) }.sortedByDescending { it.createdAt }
                        if (filter.has("limit")) found = found.take(filter.getInt("limit"))
                        found.forEach { webSocket.send(JSONArray().put("EVENT").put(id).put(it.toJson()).toString()) }
                    }
                    webSocket.send(JSONArray().put("EOSE").put(id).toString())
                    subscriptions[webSocket]?.put(id, filters)
                }
                "CLOSE" -> subscriptions[webSocket]?.remove(message.getString(1))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            subscriptions.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            subscriptions.remove(webSocket)
        }
    }

    companion object {
        fun matchesAny(filters: JSONArray, event: NostrEvent): Boolean =
            (0 until filters.length()).any { matches(filters.getJSONObject(it), event) }

        /** NIP-01: every field the filter names must match; lists match any of their values. */
        fun matches(filter: JSONObject, event: NostrEvent): Boolean {
            fun list(key: String) = filter.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.get(it).toString() } }
            list("ids")?.let { if (event.id !in it) return false }
            list("authors")?.let { if (event.pubkey !in it) return false }
            list("kinds")?.let { if (event.kind.toString() !in it) return false }
            if (filter.has("since") && event.createdAt < filter.getLong("since")) return false
            if (filter.has("until") && event.createdAt > filter.getLong("until")) return false
            for (key in filter.keys()) {
                if (key.startsWith("#") && key.length == 2) {
                    val wanted = list(key)!!
                    if (event.tags.none { it.size >= 2 && it[0] == key.substring(1) && it[1] in wanted }) return false
                }
            }
            return true
        }

        /**
         * Runs the relay: args are the port and, optionally, a file of events, one a line: either
         * a signed event's JSON, or "name kind geohash content" signed now with the key made from
         * the name.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val relay = LocalRelay()
            val url = relay.start(args.getOrNull(0)?.toInt() ?: 7447)
            args.getOrNull(1)?.let { path -> File(path).readLines().filter { it.isNotBlank() }.forEach { relay.publish(EventSigner.parseLine(it)) } }
            println("Relay at $url with ${relay.events.size} events; set -D${NostrRelayManager.RELAY_OVERRIDE}=$url")
            Thread.currentThread().join()
        }
    }
}

/** Makes BIP-340 signed events for the relay stand-in, with keys derived from a name. */
object EventSigner {
    private val curve = CustomNamedCurves.getByName("secp256k1")

    fun secretKey(name: String): BigInteger =
        BigInteger(1, MessageDigest.getInstance("SHA-256").digest(name.toByteArray())).mod(curve.n.subtract(BigInteger.ONE)).add(BigInteger.ONE)

    fun publicKey(secret: BigInteger): String = Schnorr.bytes32(curve.g.multiply(secret).normalize().affineXCoord.toBigInteger()).toHex()

    fun sign(name: String, kind: Int, tags: List<List<String>>, content: String, createdAt: Long): NostrEvent {
        val secret = secretKey(name)
        val unsigned = NostrEvent("", publicKey(secret), createdAt, kind, tags, content, "")
        val id = unsigned.computeId()
        return unsigned.copy(id = id, sig = signature(secret, id.hexToBytes()).toHex())
    }

    fun signature(secretKey: BigInteger, message: ByteArray): ByteArray {
        val n = curve.n
        val point = curve.g.multiply(secretKey).normalize()
        val d = if (point.affineYCoord.toBigInteger().testBit(0)) n.subtract(secretKey) else secretKey
        val px = Schnorr.bytes32(point.affineXCoord.toBigInteger())
        val aux = Schnorr.taggedHash("BIP0340/aux", ByteArray(32))
        val t = Schnorr.bytes32(d.xor(BigInteger(1, aux)))
        val k0 = BigInteger(1, Schnorr.taggedHash("BIP0340/nonce", t, px, message)).mod(n)
        val r = curve.g.multiply(k0).normalize()
        val k = if (r.affineYCoord.toBigInteger().testBit(0)) n.subtract(k0) else k0
        val rx = Schnorr.bytes32(r.affineXCoord.toBigInteger())
        val e = BigInteger(1, Schnorr.taggedHash("BIP0340/challenge", rx, px, message)).mod(n)
        return rx + Schnorr.bytes32(k.add(e.multiply(d)).mod(n))
    }

    fun parseLine(line: String): NostrEvent {
        if (line.trimStart().startsWith("{")) return NostrEvent.fromJson(JSONObject(line))
        val parts = line.trim().split(Regex("\\s+"), limit = 4)
        return sign(parts[0], parts[1].toInt(), listOf(listOf("g", parts[2])), parts.getOrElse(3) { "" }, System.currentTimeMillis() / 1000)
    }
}
