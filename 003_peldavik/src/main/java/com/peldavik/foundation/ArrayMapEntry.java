/*
 * Map entry that pins one slot of an ArrayMap and reads the key and value from its arrays on every
 * call; setValue is unsupported.
 */
package com.peldavik.foundation;

import java.util.Map;

class ArrayMapEntry implements Map.Entry {

  int index;
  final ArrayMapEntryIterator iterator;

  ArrayMapEntry(ArrayMapEntryIterator iterator) {
    this.iterator = iterator;
    // Taking the iterator's index and incrementing it means constructing an entry is what advances
    // the iteration.
    index = this.iterator.index++;
  }

  @Override
  public Object getKey() {
    return iterator.map.keys[index];
  }

  @Override
  public Object getValue() {
    return iterator.map.values[index];
  }

  @Override
  public Object setValue(Object value) {
    throw new UnsupportedOperationException();
  }
}
