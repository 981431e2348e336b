/*
 * Yields an ArrayMap's keys in insertion order, reading the live size on every hasNext and
 * throwing NoSuchElementException once index reaches it.
 */
package com.peldavik.foundation;

import java.util.Iterator;
import java.util.NoSuchElementException;

class ArrayMapKeyIterator implements Iterator {

  int index;
  final ArrayMapKeys keys;

  ArrayMapKeyIterator(ArrayMapKeys keys) {
    this.keys = keys;
  }

  @Override
  public boolean hasNext() {
    return index < keys.map.size;
  }

  @Override
  public Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return keys.map.keys[index++];
  }
}
