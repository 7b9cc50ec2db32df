package unnamed;

/** A function of no arguments. */
public interface mq1 {
    Object invoke();
}
