package unnamed;

/** A function of no arguments. */
public interface TimeSource {
    Object invoke();
}
