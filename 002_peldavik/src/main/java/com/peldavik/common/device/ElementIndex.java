/*
 * Holds an enclosure element index parsed from a slot string of the form index=N, with -1 meaning
 * empty. toString() turns it back into index=N, or into an empty string when empty.
 */
package com.peldavik.common.device;

import java.util.regex.Matcher;

public class ElementIndex {
  final int index;
  final static String EMPTY = "";

  public ElementIndex(String enclosureSlotString) {
    int parsedIndex = -1;
    // E.g. "index=7 bay" gives 7. A string that does not match, or digits too large for an int,
    // gives -1.
    Matcher m = SgSesEnclosureController.indexPattern.matcher(enclosureSlotString);
    try {
      if (m.matches()) {
        parsedIndex = Integer.parseInt(m.group(1));
      }
    } catch (NumberFormatException nfe) {
    }
    index = parsedIndex;
  }

  public ElementIndex(int slotIndex) {
    index = slotIndex;
  }

  public boolean isEmpty() {
    return index == -1;
  }

  @Override
  public String toString() {
    return index == -1 ? EMPTY : SgSesEnclosureController.INDEX_PREFIX + index;
  }

}
