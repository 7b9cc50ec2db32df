/*
 * Adapts any Iterable to an Iterator of Object by delegating both calls; the underlying iterator
 * is taken once, at construction.
 */
package unnamed;

import java.util.Iterator;

public final class SequenceIterator implements Iterator<Object> {
    private final Iterator<?> items;

    public SequenceIterator(Iterable<?> items) {
        this.items = items.iterator();
    }

    @Override
    public boolean hasNext() {
        return items.hasNext();
    }

    @Override
    public Object next() {
        return items.next();
    }
}
