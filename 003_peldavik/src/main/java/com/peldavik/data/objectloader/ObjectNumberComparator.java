/*
 * A raw Comparator that casts both arguments to ObjectVersionRef and compares their object numbers
 * with Long.compare, so large numbers cannot overflow.
 */
package com.peldavik.data.objectloader;

import java.util.Comparator;

/**
 * Orders object version refs by their object number.
 */
class ObjectNumberComparator implements Comparator {
    public int compareObjectNumbers(ObjectVersionRef elem1,
        ObjectVersionRef elem2) {
        return Long.compare(elem1.getObjectNumber(), elem2.getObjectNumber());
    }

    @Override
    public int compare(Object elem1, Object elem2) {
        return compareObjectNumbers(
            (ObjectVersionRef) elem1, (ObjectVersionRef) elem2);
    }
}
