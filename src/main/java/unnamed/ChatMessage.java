/*
 * A delivered chat message whose fields are final and assigned once by the constructor without
 * checks, so any of them may be null.
 */
package unnamed;

import java.util.Date;

/** One chat message as the mesh delivers it. */
public final class ChatMessage {
    public final String id;
    public final String sender;
    public final String text;
    public final Date timestamp;
    public final MessageType type;

    public ChatMessage(String id, String sender, String text, Date timestamp, MessageType type) {
        this.id = id;
        this.sender = sender;
        this.text = text;
        this.timestamp = timestamp;
        this.type = type;
    }
}
