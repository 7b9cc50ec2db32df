/*
 * Wraps a single int index, fixed at construction.
 */
package unnamed;

/** The serialization index of a key type. */
public final class SerializationIndex {
    public final int index;

    public SerializationIndex(int index) {
        this.index = index;
    }
}
