/*
 * Static helpers that build HTML table fragments from lists, maps and multimaps by joining
 * strings. The map, entry and multimap variants share one two-column layout: a key cell, and a
 * value cell with an optional pre block. They differ only in the CSS class they pass:
 * ALT_COL_TABLE for alternating backgrounds, "niceTable", or none.
 */
package com.peldavik.statuspage;

import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class HtmlTables {

  /**
   * The CSS class used by the alt* tables and by multimapTable.
   */
  public static final String ALT_COL_TABLE = "altColTable";

  /**
   * A short row is padded by widening its last cell. With 2 items and tableColCount 4, colsLeft is
   * 2, so the second cell gets colspan="2". An empty list gives an empty "<tr></tr>". The assert
   * is checked only when assertions are enabled.
   */
  public static String tableRow(List items, int tableColCount) {
    assert items.size() <= tableColCount;

    StringBuilder sb = new StringBuilder("<tr>");
    int colsLeft = tableColCount - items.size();
    for (int i = 0; i < items.size(); ++i) {
      Object o = items.get(i);
      if (colsLeft > 0 && i == (items.size() - 1)) {
        sb.append("<td colspan=\"" + colsLeft + "\">");
      } else {
        sb.append("<td>");
      }
      sb.append(o + "</td>\n");
    }
    sb.append("</tr>\n");

    return sb.toString();
  }

  /**
   * When compact is true the values are joined with ", ", otherwise with ", " and a newline. Each
   * value goes through toString, and an empty iterable gives "".
   */
  public static String joinValues(Iterable values, boolean compact) {
    return String.join(", "+(compact?"":"\n"), Iterables.transform(values, Functions.toStringFunction()));
  }

  /**
   * Return a table as string in HTML formatting with one element per row
   *
   * @param collection which elements be output in each row
   * @param preformatted place content in pre blocks
   */
  public static String listTable(Collection collection, boolean preformatted) {
    // Writes one single-cell row per element, in the collection's iteration order; a null element
    // prints as "null".
    StringBuffer buffer = new StringBuffer("<table border=\"0\">\n");
    for (Object obj : collection) {
      buffer.append("<tr><td>");
      if (preformatted) {
        buffer.append("<pre>");
      }
      buffer.append(String.valueOf(obj));
      if (preformatted) {
        buffer.append("</pre>");
      }
      buffer.append("</td></tr>");
    }
    buffer.append("</table>");
    return buffer.toString();
  }

  public static String mapTable(Map<String, String> table, boolean preformatted) {
    // An empty class name means the table and its rows get no class attribute.
    return styledMapTable(table, preformatted, "");
  }

  private static String styledMapTable(Map<String, String> table, boolean preformatted,
          String tableClass) {
    return styledEntriesTable(table.entrySet(), preformatted, tableClass);
  }

  private static String styledEntriesTable(Iterable<Entry<String, String>> entries, boolean preformatted, String tableClass) {
    // If a class is given, the same attribute, with a trailing space, goes on the table and on
    // every row.
    String styledClass = "";
    if (!tableClass.isEmpty()) {
      styledClass = " class=\"" + tableClass + "\" ";
    }

    StringBuffer buffer = new StringBuffer("<table" + styledClass + ">\n");
    for (Entry<String, String> entry : entries) {
      buffer.append("<tr " + styledClass + "><td>");
      buffer.append(entry.getKey());
      buffer.append("</td><td>");
      if (preformatted) {
        buffer.append("<pre>");
      }
      buffer.append(entry.getValue());
      if (preformatted) {
        buffer.append("</pre>");
      }
      buffer.append("</td></tr>");
    }
    buffer.append("</table>");
    return buffer.toString();
  }

  /**
   * Format the entries in two columns with alternating background.
   */
  public static String altEntriesTable(Iterable<Entry<String, String>> entries, boolean preformatted) {
    return styledEntriesTable(entries, preformatted, ALT_COL_TABLE);
  }

  public static String altMapTable(Map<String, String> table, boolean preformatted) {
    return styledMapTable(table, preformatted, ALT_COL_TABLE);
  }

  /**
   * Uses the "niceTable" CSS class instead of the alternating one.
   */
  public static String niceMapTable(Map<String, String> table, boolean preformatted) {
    return styledMapTable(table, preformatted, "niceTable");
  }

  private static String styledMultimapTable(Multimap<String, String> table, boolean preformatted,
          String tableClass) {
    String styledClass = "";
    if (!tableClass.isEmpty()) {
      // The attribute is built as in styledEntriesTable, but without the trailing space.
      styledClass = " class=\"" + tableClass + "\"";
    }

    StringBuffer buffer = new StringBuffer("<table" + styledClass + ">\n");
    // asMap groups values by key, so each key gets one row. For example, key "a" with values "x"
    // and "y" gives one row whose value cell is "x", a newline, then "y".
    Set<Entry<String, Collection<String>>> entrySet = table.asMap().entrySet();
    for (Entry<String, Collection<String>> entry : entrySet) {
      buffer.append("<tr " + styledClass + "><td>");
      buffer.append(entry.getKey());
      buffer.append("</td><td>");
      if (preformatted) {
        buffer.append("<pre>");
      }
      buffer.append(Joiner.on("\n").join(entry.getValue()));
      if (preformatted) {
        buffer.append("</pre>");
      }
      buffer.append("</td></tr>");
    }
    buffer.append("</table>");
    return buffer.toString();
  }

  public static String multimapTable(Multimap<String, String> table, boolean preformatted) {
    return styledMultimapTable(table, preformatted, ALT_COL_TABLE);
  }

}
