package com.peldavik.d.model;

import java.util.Comparator;
import java.util.SortedSet;

/**
 * Orders tag sets ascending by the number of negated tags, then by size. Used in PlacementGroup
 * to select the primary tag set.
 */
class TagSetComparator implements Comparator<SortedSet<String>> {
  /**
   * Fewer negated tags come first, then smaller sets. Example: {b, c} sorts before {~a}. The
   * counts are small and non-negative, so subtraction cannot overflow.
   */
  public int compareTagSets(SortedSet<String> a, SortedSet<String> b) {
    int bN = countNegatedTags(b);
    int aN = countNegatedTags(a);
    if (aN != bN) {
      return aN - bN;
    }
    return a.size() - b.size();
  }

  private int countNegatedTags(SortedSet<String> tags) {
    int negatedTags = 0;
    for (String tag : tags) {
      if (tag.startsWith(PlacementHealth.negationPrefix)) {
        negatedTags++;
      }
    }
    return negatedTags;
  }

  @Override
  public int compare(SortedSet<String>o1, SortedSet<String> o2) {
    return compareTagSets(o1, o2);
  }

}
