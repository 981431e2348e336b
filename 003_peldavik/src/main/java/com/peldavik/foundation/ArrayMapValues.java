/*
 * Iterable view over an ArrayMap's values; every iterator call starts a fresh pass at slot 0.
 */
package com.peldavik.foundation;

import java.util.Iterator;

class ArrayMapValues implements Iterable {

  final ArrayMap map;

  ArrayMapValues(ArrayMap map) {
    this.map = map;
  }

  @Override
  public Iterator iterator() {
    return new ArrayMapValueIterator(this);
  }
}
