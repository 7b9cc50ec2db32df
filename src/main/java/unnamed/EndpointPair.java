/*
 * Holds two Endpoint values as an EndpointSpec, both final and fixed by the constructor.
 */
package unnamed;

public final class EndpointPair implements EndpointSpec {

    public final Endpoint first;

    public final Endpoint second;

    public EndpointPair(Endpoint first, Endpoint second) {
        this.first = first;
        this.second = second;
    }
}
