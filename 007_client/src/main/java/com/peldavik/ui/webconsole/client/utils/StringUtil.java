/*
 * Provides a natural-order string comparison and a case-insensitive list lookup.
 * compareAlphanumeric walks both strings together: it compares runs of digits by numeric value and
 * all other characters one by one.
 */
package com.peldavik.ui.webconsole.client.utils;

import java.util.List;

/**
 * String comparisons for sorting and filtering.
 */
public class StringUtil {
  private StringUtil() {
  }

  /**
   * Compares so that numbers inside the strings sort by value: "a2" before "a10". Nulls sort
   * first.
   */
  public static int compareAlphanumeric(String s1, String s2) {
    if (s1 == null || s2 == null) {
      return s1 == null ? (s2 == null ? 0 : -1) : 1;
    }
    int i = 0;
    int j = 0;
    while (i < s1.length() && j < s2.length()) {
      char c1 = s1.charAt(i);
      char c2 = s2.charAt(j);
      if (Character.isDigit(c1) && Character.isDigit(c2)) {
        int end1 = i;
        while (end1 < s1.length() && Character.isDigit(s1.charAt(end1))) {
          end1++;
        }
        int end2 = j;
        while (end2 < s2.length() && Character.isDigit(s2.charAt(end2))) {
          end2++;
        }
        String n1 = stripLeadingZeros(s1.substring(i, end1));
        String n2 = stripLeadingZeros(s2.substring(j, end2));
        // Once leading zeros are stripped, the longer digit run is the larger number, and runs of
        // equal length compare lexically, so nothing is parsed and no overflow is possible. For
        // example, "007" against "10" compares "7" with "10" and gives 1 - 2 = -1.
        int result = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
        if (result != 0) {
          return result;
        }
        i = end1;
        j = end2;
      } else {
        if (c1 != c2) {
          return c1 - c2;
        }
        i++;
        j++;
      }
    }
    // When one string runs out, the one with more characters left sorts later. Padded numbers
    // compare equal, so "a01" against "a1" gives 0.
    return (s1.length() - i) - (s2.length() - j);
  }

  private static String stripLeadingZeros(String digits) {
    int k = 0;
    // Stops one character short of the end, so an all-zero run keeps a single "0".
    while (k < digits.length() - 1 && digits.charAt(k) == '0') {
      k++;
    }
    return digits.substring(k);
  }

  /** True if the list holds the value, ignoring case. */
  public static boolean containsIgnoreCase(List<String> values, String value) {
    if (values == null || value == null) {
      return false;
    }
    for (String candidate : values) {
      if (value.equalsIgnoreCase(candidate)) {
        return true;
      }
    }
    return false;
  }
}
