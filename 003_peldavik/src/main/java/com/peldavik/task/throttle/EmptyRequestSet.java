package com.peldavik.task.throttle;

import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Iterator;

/**
 * The in-flight collection of limiters that do not track requests: it stays empty.
 */
class EmptyRequestSet extends AbstractCollection<Describable> {
    @Override
    public boolean add(Describable describable) {
        return false;
    }

    @Override
    public Iterator<Describable> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public int size() {
        return 0;
    }
}
