/*
 * A shared clock whose invoke returns the current time, boxed as a Long.
 */
package unnamed;

/** The wall clock, in milliseconds. */
public final class SystemClock2 implements TimeSource {
    public static final SystemClock2 INSTANCE = new SystemClock2();

    @Override
    public Object invoke() {
        return System.currentTimeMillis();
    }
}
