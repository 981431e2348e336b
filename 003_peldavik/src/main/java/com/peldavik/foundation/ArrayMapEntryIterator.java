/*
 * Walks an ArrayMap's slots from 0 up to its current size, handing out one entry per step; the
 * entry's constructor moves index forward.
 */
package com.peldavik.foundation;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

class ArrayMapEntryIterator implements Iterator {

  int index;
  final ArrayMap map;

  ArrayMapEntryIterator(ArrayMap map) {
    this.map = map;
  }

  @Override
  public boolean hasNext() {
    return index < map.size;
  }

  public Map.Entry nextEntry() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    // Once index reaches size, this throws NoSuchElementException before any entry is created.
    return new ArrayMapEntry(this);
  }

  @Override
  public Object next() {
    return nextEntry();
  }
}
