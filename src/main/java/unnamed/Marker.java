package unnamed;

/** The globe's colours. */
public final class Marker {
}
