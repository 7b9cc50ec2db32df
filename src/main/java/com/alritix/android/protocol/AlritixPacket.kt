/*
 * Declares the packet shape carried over the mesh and the broadcast recipient, eight bytes of
 * 0xFF. ttl and signature are the only fields that can change after construction.
 */
package com.alritix.android.protocol

/** One mesh packet. recipientID null or SpecialRecipients.BROADCAST means everyone. */
class AlritixPacket(
    val type: Int,
    val senderID: String,
    val recipientID: ByteArray?,
    val timestamp: Long,
    val payload: ByteArray,
    var ttl: Int = 7,
    var signature: ByteArray? = null
) {
    companion object {
        const val TYPE_MESSAGE = 1
        const val TYPE_ANNOUNCE = 2
        const val TYPE_HANDSHAKE = 3
    }
}

object SpecialRecipients {
    val BROADCAST: ByteArray = ByteArray(8) { 0xFF.toByte() }
}
