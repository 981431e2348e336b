/*
 * Yields an ArrayMap's values in insertion order, reading the live size on every hasNext and
 * throwing NoSuchElementException once index reaches it.
 */
package com.peldavik.foundation;

import java.util.Iterator;
import java.util.NoSuchElementException;

class ArrayMapValueIterator implements Iterator {

  int index;
  final ArrayMapValues values;

  ArrayMapValueIterator(ArrayMapValues values) {
    this.values = values;
  }

  @Override
  public boolean hasNext() {
    return index < values.map.size;
  }

  @Override
  public Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return values.map.values[index++];
  }
}
