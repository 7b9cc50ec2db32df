/*
 * Visitor whose accept always throws the exception that HashingKt.unsupported builds from its
 * first argument; the single INSTANCE is the one to use, and loading the class runs a one-time
 * registration through FloatHashKt.install.
 */
package unnamed;

public final class ThrowingSink implements Visitor {
    public static final ThrowingSink INSTANCE = new ThrowingSink();

    static {
        // The Marker entries are wrapped around a Leaf(1) from index 0 outward, with tags 2
        // through 5 between the layers.
        Class<?>[] exceptions = {
                Marker.class, Marker.class,
                Marker.class, Marker.class,
                Marker.class
        };

        FloatHashKt.install(FloatHashKt.wrap(exceptions[4],
                FloatHashKt.tag(FloatHashKt.wrap(exceptions[3],
                        FloatHashKt.tag(FloatHashKt.wrap(exceptions[2],
                                FloatHashKt.tag(FloatHashKt.wrap(exceptions[1],
                                        FloatHashKt.tag(FloatHashKt.wrap(exceptions[0], new Leaf(1)), 2)), 3)),
                                4)), 5)));
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        throw HashingKt.unsupported(obj);
    }
}
