/*
 * Carries one packet and its addressing to the transport, with an optional priority and an onSent
 * Runnable, all stored as given except a defaulted priority.
 */
package unnamed;

import com.alritix.android.protocol.AlritixPacket;

/**
 * A packet queued for the transport: to one peer or device, or to all but one device. The last
 * argument tells which of the others were left at their defaults (bit 1 for the first).
 */
public final class OutgoingPacket {
    public final AlritixPacket packet;
    public final String recipientPeerId;
    public final String deviceAddress;
    public final String excludeAddress;
    public final Integer priority;
    public final Runnable onSent;

    public OutgoingPacket(AlritixPacket packet, String recipientPeerId, String deviceAddress, String excludeAddress, Integer priority, Runnable onSent, int defaults) {
        this.packet = packet;
        this.recipientPeerId = recipientPeerId;
        this.deviceAddress = deviceAddress;
        this.excludeAddress = excludeAddress;
        // Bit 16 marks the fifth argument, priority, as defaulted, so it becomes 0 whatever was
        // passed; e.g. defaults 16 with priority 5 gives 0, and defaults 0 keeps 5.
        this.priority = (defaults & 16) != 0 ? Integer.valueOf(0) : priority;
        this.onSent = onSent;
    }
}
