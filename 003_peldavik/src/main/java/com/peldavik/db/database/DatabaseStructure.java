package com.peldavik.db.database;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

/**
 * The indexes of a database: index ids 0..n-1 and the name of the key comparator of each, in index
 * order.
 */
public class DatabaseStructure {
    private final SortedMap<Integer, String> comparators;

    public DatabaseStructure(SortedMap<Integer, String> comparators) {
        this.comparators = comparators;
    }

    public List<String> getComparators() {
        return new ArrayList<>(comparators.values());
    }

    public SortedMap<Integer, String> getIndexComparators() {
        return comparators;
    }
}
