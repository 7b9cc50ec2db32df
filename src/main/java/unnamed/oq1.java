package unnamed;

/** A function of one argument. */
public interface oq1 {
    Object invoke(Object value);
}
