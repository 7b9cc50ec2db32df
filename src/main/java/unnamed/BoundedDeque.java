/*
 * An ArrayDeque that copies its size into a public field on each addLast, removeFirst and clear,
 * so owners can read the count as a field; other mutators do not update it.
 */
package unnamed;

import java.util.ArrayDeque;

/** A deque whose owner trims it by size, dropping the oldest first. */
public final class BoundedDeque extends ArrayDeque<Object> {
    public int size;

    @Override
    public void addLast(Object e) {
        super.addLast(e);
        size = super.size();
    }

    @Override
    public Object removeFirst() {
        Object e = super.removeFirst();
        size = super.size();
        return e;
    }

    @Override
    public void clear() {
        super.clear();
        size = 0;
    }
}
