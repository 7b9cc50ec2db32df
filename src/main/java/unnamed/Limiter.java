/*
 * Pairs a source with a sink and sets up a filter from Filters.of(3, false) and a pressure
 * velocity that starts at 0.
 */
package unnamed;

public final class Limiter {
    public final Source source;
    public final Sink sink;

    public Filter filter;

    public final Velocity pressure;

    public Limiter(Source source, Sink sink) {
        Filter filter;
        filter = Filters.of(3, false);
        this.source = source;
        this.sink = sink;

        float startValue = 0.0f;
        Velocity velocity = new Velocity(startValue);

        this.pressure = velocity;

        this.filter = filter;
    }
}
