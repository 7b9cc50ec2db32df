/*
 * Keeps one WebSocket per relay URL in connections and routes relay messages to subscription
 * handlers. connectToRelays opens sockets for new URLs, and subscribe records a handler and sends
 * REQ to its target relays. Each socket's Listener sets its relay's isConnected flag and passes
 * each EVENT to the handler whose subscription id it carries. unsubscribe sends CLOSE, and
 * releaseRelays closes sockets. Listener callbacks run on OkHttp's threads, hence the concurrent
 * maps and volatile fields.
 */
package com.alritix.android.nostr

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray

/**
 * Connections to Nostr relays over WebSockets, speaking NIP-01: REQ opens a subscription, each
 * EVENT of it goes to its handler, EOSE ends the stored events, CLOSE ends the subscription.
 *
 * The system property alritix.relay.url (say ws://127.0.0.1:7447) points every relay at one
 * server: wss://host/path is then opened as that URL plus /host/path, so the relays stay apart.
 */
class NostrRelayManager private constructor() {

    class Relay(val url: String) {
        @Volatile var isConnected: Boolean = false
        @Volatile var socket: WebSocket? = null
    }

    data class RelayStatus(val url: String, val isConnected: Boolean)

    private class Subscription(
        val id: String,
        val filter: NostrFilter,
        val handler: (NostrEvent) -> Unit,
        val relayUrls: List<String>
    )

    /**
     * One client serves all sockets; pingInterval makes OkHttp ping every 30 seconds and fail a
     * socket whose pong does not arrive.
     */
    private val client = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()
    private val connections = ConcurrentHashMap<String, Relay>()
    private val subscriptions = ConcurrentHashMap<String, Subscription>()
    private val _relays = MutableStateFlow<List<Relay>>(emptyList())
    val relays: StateFlow<List<Relay>> = _relays

    fun connectToRelays(urls: List<String>) {
        for (url in urls) {
            // A URL already present is left as it is, whether or not its socket is connected; only
            // releaseRelays removes it.
            if (connections.containsKey(url)) continue
            val relay = Relay(url)
            connections[url] = relay
            // The socket opens at resolve(url), but the relay stays keyed by its own URL, so
            // subscriptions and statuses keep that URL even under the override.
            relay.socket = client.newWebSocket(Request.Builder().url(resolve(url)).build(), Listener(relay))
        }
        publish()
    }

    fun subscribe(
        filter: NostrFilter,
        id: String,
        handler: (NostrEvent) -> Unit,
        targetRelayUrls: List<String>,
        isManual: Boolean = false
    ): String {
        val subscription = Subscription(id, filter, handler, targetRelayUrls)
        // Reusing an id replaces the earlier subscription, so later EVENTs with that id go to the
        // new handler.
        subscriptions[id] = subscription
        // OkHttp queues what is sent before the socket opens.
        targetRelayUrls.forEach { connections[it]?.socket?.send(request(subscription)) }
        return id
    }

    fun unsubscribe(id: String) {
        // Unknown ids return at once; CLOSE goes only to the relays the subscription named.
        val subscription = subscriptions.remove(id) ?: return
        val close = JSONArray().put("CLOSE").put(id).toString()
        subscription.relayUrls.forEach { connections[it]?.socket?.send(close) }
    }

    /** Closes the given relays' connections. */
    fun releaseRelays(urls: Collection<String>) {
        for (url in urls) {
            // isConnected is cleared at once, because close only starts the closing handshake;
            // 1000 is the WebSocket normal-closure code.
            connections.remove(url)?.let {
                it.isConnected = false
                it.socket?.close(1000, null)
            }
        }
        publish()
    }

    fun getRelayStatuses(): List<RelayStatus> = connections.values.map { RelayStatus(it.url, it.isConnected) }

    private fun publish() {
        // Publishes a new list copy so collectors see a new value; a change to isConnected alone
        // does not publish.
        _relays.value = connections.values.toList()
    }

    private fun request(subscription: Subscription): String =
        JSONArray().put("REQ").put(subscription.id).put(subscription.filter.toJson()).toString()

    private inner class Listener(private val relay: Relay) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            relay.isConnected = true
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                val message = JSONArray(text)
                // Messages with any other label, such as EOSE, are ignored.
                when (message.getString(0)) {
                    "EVENT" -> subscriptions[message.getString(1)]?.handler?.invoke(NostrEvent.fromJson(message.getJSONObject(2)))
                    "NOTICE" -> Log.i(TAG, "${relay.url}: ${message.optString(1)}")
                }
            } catch (e: Exception) {
                // Any failure is logged and the message dropped, including a malformed event and
                // an exception thrown by the handler itself.
                Log.w(TAG, "Unreadable message from ${relay.url}")
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            relay.isConnected = false
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // The relay stays in connections after a failure, so connectToRelays skips its URL
            // until releaseRelays removes it.
            relay.isConnected = false
        }
    }

    companion object {
        private const val TAG = "NostrRelayManager"
        const val RELAY_OVERRIDE = "alritix.relay.url"

        @Volatile private var instance: NostrRelayManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two threads from building two managers.
         */
        fun getInstance(context: Context): NostrRelayManager =
            instance ?: synchronized(this) { instance ?: NostrRelayManager().also { instance = it } }

        fun defaultRelays(): List<String> = listOf("wss://relay.damus.io", "wss://nos.lol", "wss://relay.primal.net")

        /** The URL actually opened for a relay: its own, or under the override server. */
        fun resolve(url: String): String {
            val override = System.getProperty(RELAY_OVERRIDE) ?: return url
            // The override's trailing slashes are trimmed and the relay's scheme dropped; with no
            // override set, the URL is returned unchanged.
            return override.trimEnd('/') + "/" + url.substringAfter("://")
        }
    }
}
