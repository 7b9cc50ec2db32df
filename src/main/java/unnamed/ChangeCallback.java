package unnamed;

/** A function of one argument. */
public interface ChangeCallback {
    Object invoke(Object value);
}
