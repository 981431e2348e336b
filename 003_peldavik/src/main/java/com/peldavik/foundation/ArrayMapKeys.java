/*
 * Iterable view over an ArrayMap's keys; every iterator call starts a fresh pass at slot 0.
 */
package com.peldavik.foundation;

import java.util.Iterator;

class ArrayMapKeys implements Iterable {


  final ArrayMap map;

  ArrayMapKeys(ArrayMap map) {
    this.map = map;
  }

  @Override
  public Iterator iterator() {
    return new ArrayMapKeyIterator(this);
  }
}
