package unnamed;

/** A function of one argument (oq1 by its readable name). */
public interface ChangeCallback extends oq1 {
}
