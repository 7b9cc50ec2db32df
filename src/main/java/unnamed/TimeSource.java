package unnamed;

/** A function of no arguments (mq1 by its readable name). */
public interface TimeSource extends mq1 {
}
