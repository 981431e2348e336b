/*
 * Orders SecondaryIndexPage objects by title using String.compareTo, which is case-sensitive:
 * "Zeta" sorts before "alpha". DatabaseTablesPage uses it to sort its page list.
 */
package com.peldavik.registry;

import java.util.Comparator;

class PageTitleComparator implements Comparator {
    final DatabaseTablesPage owner;

    PageTitleComparator(DatabaseTablesPage owner) {
        this.owner = owner;
    }

    public int compareTitles(SecondaryIndexPage lhs, SecondaryIndexPage rhs) {
        return lhs.getTitle().compareTo(rhs.getTitle());
    }

    @Override
    public int compare(Object x0, Object x1) {
        return compareTitles((SecondaryIndexPage) x0, (SecondaryIndexPage) x1);
    }
}
