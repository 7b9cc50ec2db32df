package unnamed;

/** A function of two arguments. */
public interface cr1 {
    Object invoke(Object first, Object second);
}
