/*
 * Two kinds of message: an ordinary one and a system one.
 */
package unnamed;

public enum MessageType {
    Message,
    System
}
