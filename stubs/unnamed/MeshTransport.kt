package unnamed

import com.alritix.android.protocol.AlritixPacket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the Bluetooth transport, a device that can't be had here: it keeps what it is sent
 * in order, hands what arrives (receive) to the receiver that start gave it, and reports a device
 * that went away (disconnect) to the listener start gave it.
 */
class MeshTransport {
    val sent = CopyOnWriteArrayList<OutgoingPacket>()
    @Volatile var running = false
        private set
    private var receiver: ((AlritixPacket, String) -> Unit)? = null
    private var disconnected: ((String) -> Unit)? = null

    fun start(receiver: (AlritixPacket, String) -> Unit, disconnected: (String) -> Unit) {
        this.receiver = receiver
        this.disconnected = disconnected
        running = true
    }

    fun stop() {
        running = false
        receiver = null
        disconnected = null
    }

    fun send(packet: OutgoingPacket) {
        if (running) sent.add(packet)
    }

    /** A packet that came in from the device at this address. */
    fun receive(packet: AlritixPacket, deviceAddress: String) {
        receiver?.invoke(packet, deviceAddress)
    }

    /** The device at this address went away. */
    fun disconnect(deviceAddress: String) {
        disconnected?.invoke(deviceAddress)
    }
}
