/*
 * Holds a single constant, zero, readable from anywhere as Files.value.
 */
package unnamed;

public final class Files {
    public static final int value = 0;
}
