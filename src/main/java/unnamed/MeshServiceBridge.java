/*
 * Adapts a MeshService to the MeshCoreDelegate and MeshCoreListener interfaces, so mesh core code
 * reaches the service's peer manager, session handler, encryption service, packet security and
 * delegate through one object. Most methods pass their arguments straight to one of those
 * components and return its result. Notification methods first write to the shared PeerActivityLog
 * where applicable, then call the optional MeshServiceDelegate only when one is set. Several
 * cleanup and logging steps catch and drop exceptions, so a failing component does not stop the
 * steps after it.
 */
package unnamed;

import com.alritix.android.protocol.AlritixPacket;
import com.alritix.android.protocol.SpecialRecipients;

import java.util.Date;
import java.util.List;

/**
 * Forwards mesh core callbacks to the mesh service and its delegate.
 */
public final class MeshServiceBridge implements MeshCoreDelegate, MeshCoreListener {

    /**
     * The service's fields, including delegate, are read at each call, so a delegate set or
     * cleared later is seen by the next call.
     */
    public final MeshService meshService;

    public MeshServiceBridge(MeshService meshService) {
        this.meshService = meshService;
    }

    @Override
    public PeerInfo getPeerRecord(String peerID) {
        return this.meshService.peerManager.getPeerInfo(peerID);
    }

    @Override
    public void sendPacket(AlritixPacket packet) {
        MeshService meshService = this.meshService;
        // The packet goes through preparePacket first, and the prepared result, not the raw
        // packet, is wrapped in a new OutgoingPacket and handed to send.
        meshService.send(new OutgoingPacket(meshService.preparePacket(packet), null, null, null, null, null, 62));
    }

    @Override
    public String getPeerNickname(String peerID) {
        return this.meshService.peerManager.getNickname(peerID);
    }

    @Override
    public void handlePeerAnnounce(String peerDeviceAddress) {
        this.meshService.handlePeerAnnounce(peerDeviceAddress);
    }

    @Override
    public byte[] getBroadcastRecipient() {
        return SpecialRecipients.INSTANCE.getBROADCAST();
    }

    @Override
    public byte[] encryptPayload(byte[] payload) {
        // Encrypts through the session handler without a peer id, unlike encryptFor and
        // createEncryptedPayload, which go through packetSecurity for a named peer.
        return this.meshService.getSessionHandler().encryptPayload(payload);
    }

    @Override
    public void dispatchMessage(ChatMessage chatMessage) {
        MeshService meshService = this.meshService;
        // The predicate's result is cast to Boolean. Messages it rejects are dropped before the
        // delegate is consulted.
        if (((Boolean) meshService.messageFilter.predicate.invoke(chatMessage)).booleanValue()) {
            MeshServiceDelegate delegate = meshService.delegate;
            // With no delegate set, an accepted message is discarded without error.
            if (delegate != null) {
                delegate.didReceiveMessage(chatMessage);
            }
        }
    }

    @Override
    public void initiateHandshake(String peerId, ParsedRecord rec, PeerConnection conn) {
        this.meshService.getSessionHandler().initiateHandshake(peerId, rec, conn);
    }

    @Override
    public void notifyPayloadReceived(String peerId, byte[] bytes, long receivedAt) {
        MeshServiceDelegate delegate = this.meshService.delegate;
        if (delegate != null) {
            delegate.onPayloadReceived(peerId, bytes, receivedAt);
        }
    }

    @Override
    public void removeNoiseSession(String peerId) {
        try {
            // A failure here is logged as a warning tagged MeshCore rather than propagated to the
            // caller.
            this.meshService.encryptionService.removePeer(peerId);
        } catch (Exception e) {
            IntHashKt.logWarning("Failed to remove Noise session for ", peerId, ": ", e.getMessage(), "MeshCore");
        }
    }

    @Override
    public void recordIncomingMessage(String peerId, String text) {
        try {
            // Logging errors are swallowed so the delegate still receives the message when the
            // activity log throws.
            PeerActivityLog.INSTANCE.logEvent(peerId, new IncomingMessageEvent(text, new Date()));
        } catch (Exception e) {
        }
        MeshServiceDelegate delegate = this.meshService.delegate;
        if (delegate != null) {
            delegate.onIncomingMessage(peerId, text);
        }
    }

    @Override
    public byte[] encryptFor(String peerId, byte[] plaintext) {
        return this.meshService.packetSecurity.encryptFor(peerId, plaintext);
    }

    @Override
    public void notifyPeersUpdated(List<String> peers) {
        try {
            // The peer list is logged under the WIFI label before the delegate hears of it.
            PeerActivityLog.INSTANCE.logPeers("WIFI", peers);
        } catch (Exception e) {
        }
        MeshServiceDelegate delegate = this.meshService.delegate;
        if (delegate != null) {
            delegate.onPeerListUpdated(peers);
        }
    }

    @Override
    public void disconnectPeer(String peerID) {
        MeshService meshService = this.meshService;
        // These first two steps run outside any try, so an exception from either stops the
        // teardown. The next three steps each run in their own try, so one failing does not skip
        // the rest. refreshPeers runs last, after every removal.
        meshService.activePeers.remove(peerID);
        meshService.getSessionHandler().forgetPeer(peerID);
        try {
            meshService.connectionTracker.removePeer(peerID);
        } catch (Exception e) {
        }
        try {
            meshService.encryptionService.removePeer(peerID);
        } catch (Exception e) {
        }
        try {
            meshService.peerManager.refreshPeers();
        } catch (Exception e) {
        }
    }

    @Override
    public void registerPeerKey(String peerID, String advertisedNickname) {
        this.meshService.peerManager.registerPeer(peerID, advertisedNickname);
    }

    @Override
    public boolean shouldAcceptPacket(AlritixPacket packet, String deviceAddress) {
        PacketSecurity packetSecurity = this.meshService.packetSecurity;
        return packetSecurity.shouldAcceptPacket(packet, deviceAddress);
    }

    @Override
    public void recordPrivateMessage(String peerId, String text) {
        try {
            // Same pattern as incoming messages, but logged as a PrivateMessageEvent and reported
            // through onPrivateMessage.
            PeerActivityLog.INSTANCE.logEvent(peerId, new PrivateMessageEvent(text, new Date()));
        } catch (Exception e) {
        }
        MeshServiceDelegate delegate = this.meshService.delegate;
        if (delegate != null) {
            delegate.onPrivateMessage(peerId, text);
        }
    }

    @Override
    public boolean hasSession(String peerId) {
        return this.meshService.encryptionService.hasEstablishedSession(peerId);
    }

    @Override
    public String getLocalNickname() {
        MeshServiceDelegate delegate = this.meshService.delegate;
        // Returns null when no delegate is set, so callers must handle a missing local nickname.
        if (delegate != null) {
            return delegate.getNickname();
        }
        return null;
    }

    @Override
    public boolean verifySignature(byte[] signature, byte[] data, byte[] publicKey) {
        return this.meshService.encryptionService.verifyEd25519Signature(signature, data, publicKey);
    }

    @Override
    public void onPeerIdentified(String peerId, String nickname) {
        MeshServiceDelegate delegate = this.meshService.delegate;
        if (delegate != null) {
            delegate.onPeerIdentified(peerId, nickname);
        }
    }

    @Override
    public boolean authenticatePeer(String peerID, String nickname, byte[] v1PublicKey, byte[] senderPublicKey, KeyRecord signature) {
        return this.meshService.peerManager.authenticatePeer(peerID, nickname, v1PublicKey, senderPublicKey, signature);
    }

    @Override
    public void onPayloadSent(String peerId, byte[] bytes, long sentAt) {
        MeshServiceDelegate delegate = this.meshService.delegate;
        if (delegate != null) {
            delegate.onPayloadSent(peerId, bytes, sentAt);
        }
    }

    @Override
    public void setPeerConnected(String peerDeviceAddress) {
        // The connected flag is fixed to true; no method in this class passes false.
        this.meshService.peerManager.setPeerConnected(peerDeviceAddress, true);
    }

    @Override
    public EncryptedPayload createEncryptedPayload(String peerId, byte[] src) {
        return this.meshService.packetSecurity.createEncryptedPayload(peerId, src);
    }
}
